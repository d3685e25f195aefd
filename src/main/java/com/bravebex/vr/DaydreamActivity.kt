/*
 * Daydream VR player; all its behavior is inherited from GooglevrUnityPlayerActivity.
 */
package com.bravebex.vr

class DaydreamActivity : GooglevrUnityPlayerActivity()
