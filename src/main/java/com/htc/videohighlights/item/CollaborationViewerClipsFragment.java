/*
 * Serializable value holders for clips shown in a collaboration portfolio. ClipItem carries one
 * clip's type, local and cover paths, item id, server file id, and selection and deletion flags.
 * ClipItemPortfolio groups a list of ClipItems under an author name, author id and collaborate id.
 * Only the clip type and the portfolio fields are final; the other clip fields change through
 * setters after construction.
 */
package com.htc.videohighlights.item;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.Serializable;
import java.util.ArrayList;

// Clip Item can be displayed in collaboration portfolio.
public class CollaborationViewerClipsFragment {
    private static final boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

    /**
     * Constructors all chain to the four-argument form, so a clip built without a markDeletion
     * argument starts unmarked. The item id stays 0 unless it is given or set, and the cover path
     * stays null until SetCoverPath is called.
     */
    public static class ClipItem implements Serializable {
        private static final long serialVersionUID = -7718632294820203395L;
        private final String mClipType;
        private String mLocalPath = null;
        private String mCoverPath = null;
        private long mItemId = 0L;
        private String mServerFileId = null;
        private boolean mSelected = false;
        private boolean mMarkDeletion;

        public ClipItem(String clipType, String localPath, String id, boolean markDeletion){
            this.mClipType = clipType;
            this.mLocalPath = localPath;
            this.mMarkDeletion = markDeletion;
            this.mServerFileId = id;
        }
        public ClipItem(String clipType, String localPath, String id, long itemId){
            // The item id is assigned after delegation because the chained constructor leaves it
            // at 0.
            this(clipType, localPath, id, false);
            this.mItemId = itemId;
        }
        public ClipItem(String clipType, String localPath, String id){
            this(clipType, localPath, id, false);
        }

        public void setItemId(long id){
            this.mItemId = id;
        }
        public long getItemId(){
            return mItemId;
        }

        public String getClipType(){
            return mClipType;
        }
        public String getLocalPath(){
            return mLocalPath;
        }
        public void setLocalPath(String localPath) {
            this.mLocalPath = localPath;
        }
        public boolean isMarkDeletion() {
            return this.mMarkDeletion;
        }
        public void SetCoverPath(String cover){
            mCoverPath = cover;
        }
        public String GetCoverPath(){
            return mCoverPath;
        }
        public void setMarkDeletion(boolean mMarkDeletion) {
            this.mMarkDeletion = mMarkDeletion;
        }
        public String getServerFileId() {
            return mServerFileId;
        }
        public void setmServerFileId(String mServerFileId){
            this.mServerFileId = mServerFileId;
        }
        public boolean isSelected(){
            return this.mSelected;
        }
        public void setSelected(boolean selected){
            this.mSelected = selected;
        }
    }
    public static class ClipItemPortfolio implements Serializable{
        private static final long serialVersionUID = -4165257153798861479L;
        private final String mAuthorName;
        private final String mAuthorId;
        private final ArrayList<ClipItem> mItemList;
        private final String mCollaborateId;
        /**
         * The list is stored as passed, not copied, so later changes by the caller or through
         * getItemList show up in getSize and getItem. A null list makes both of them throw
         * NullPointerException.
         */
        public ClipItemPortfolio(String authorName, String authorId, ArrayList<ClipItem> items, String collaborateId){
            this.mAuthorName = authorName;
            this.mAuthorId = authorId;
            this.mItemList = items;
            this.mCollaborateId = collaborateId;
        }

        public String getAuthorName() {
            return mAuthorName;
        }
        public String getAuthorId() {
            return mAuthorId;
        }
        public String getCollaborateId(){
            return mCollaborateId;
        }
        public int getSize(){
            return mItemList.size();
        }
        /**
         * Follows ArrayList.get, so a position outside 0 to getSize() minus 1 throws
         * IndexOutOfBoundsException.
         */
        public ClipItem getItem(int position) {
            return mItemList.get(position);
        }
        public ArrayList<ClipItem> getItemList(){
            return mItemList;
        }
    }
}
