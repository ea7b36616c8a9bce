/* Stand-in for libgnustl_shared: a support library the studio engines load first; nothing is called in it. */
typedef int lib_gnustl_shared_is_loaded_only;
