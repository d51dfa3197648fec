/*
 * Lists the connection phases that SettingsSyncClient reports through SettingsSyncStatus.
 */
package com.galvidex.mobile.wifi

enum class SettingsSyncState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
