package com.ixledor.screentime.data

import android.os.Bundle

/**
 * A screen tag for MainActivity.showFragment together with the arguments it opens with.
 */
data class AppBundle(val tag: String, val bundle: Bundle)
