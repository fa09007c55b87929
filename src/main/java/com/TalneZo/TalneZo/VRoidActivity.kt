package com.TalneZo.TalneZo

// Subclass the VRoidActivity class
class VRoidActivity : net.ixtania.vroid.android.VRoidActivity()
