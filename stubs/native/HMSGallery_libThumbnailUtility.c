/* Stand-in for libHMSGallery_libThumbnailUtility: a support library the studio engines load first; nothing is called in it. */
typedef int lib_HMSGallery_libThumbnailUtility_is_loaded_only;
