/* Stand-in for the SDK data-encryption library liblgys (no native a run reaches): loads, exports nothing. */
