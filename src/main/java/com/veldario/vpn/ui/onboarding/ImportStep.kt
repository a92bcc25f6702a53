package com.veldario.vpn.ui.onboarding

/**
 * Which face the import surface shows: the link alone, then the check step.
 */
enum class ImportStep { Link, Check }
