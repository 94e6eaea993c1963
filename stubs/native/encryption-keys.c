/* Stand-in for the app's key library libencryption-keys (no native a run reaches; it holds no key): loads, exports nothing. */
