/* Stand-in for the SDK software player library liblgyplayer (no native a run reaches): loads, exports nothing. */
