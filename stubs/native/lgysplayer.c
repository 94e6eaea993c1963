/* Stand-in for the SDK DRM player library liblgysplayer (no native a run reaches): loads, exports nothing. */
