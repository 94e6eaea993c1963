/* Stand-in for the SDK PlayReady library liblgymsdrm (no native a run reaches): loads, exports nothing. */
