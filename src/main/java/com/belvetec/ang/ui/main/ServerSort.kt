package com.belvetec.ang.ui.main

/**
 * Sort modes for the server list.
 */
enum class ServerSort { Ping, Name, Manual }
