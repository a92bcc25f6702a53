package com.veldario.vpn.desktop.ui.pages
