package com.belvetec.ang.ui.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** Base of the app's view models: they reach storage and the backend through the application. */
open class BaseViewModel(application: Application) : AndroidViewModel(application)
