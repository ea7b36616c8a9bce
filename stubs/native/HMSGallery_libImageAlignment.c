/* Stand-in for libHMSGallery_libImageAlignment: a support library TimeBreakin loads first; nothing is called in it. */
typedef int lib_HMSGallery_libImageAlignment_is_loaded_only;
