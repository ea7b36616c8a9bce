/*
 * Holds one image-to-tag link, naming the image either by a numeric media provider id or by a
 * document id string, with -1 or null on the side not used.
 */
package com.htc.mediamanager.retriever.tag;

public class ImageTagInfo {
	public long media_provider_id = -1;
	public long tag_id = -1;
	public String doc_id = null;
	
	public ImageTagInfo(long mediaID, String docId, long tag_id) {
		this.media_provider_id = mediaID;
		this.tag_id = tag_id;
		this.doc_id = docId;		
	}
	
	public ImageTagInfo(long mediaID, long tag_id) {
		this.media_provider_id = mediaID;
		this.tag_id = tag_id;
		this.doc_id = null;			
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if(obj != null) {
			if (obj == this) {
				isEqual = true;
			} else if (obj instanceof ImageTagInfo) {
				ImageTagInfo other = (ImageTagInfo)obj;
				boolean sameDocId = (other.doc_id == null) ? (this.doc_id == null) : other.doc_id.equals(this.doc_id);
				if( (other.media_provider_id != this.media_provider_id) || !sameDocId)
				{
				}
				else
					isEqual = true;				
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping equal objects at equal hash codes.
		int result = (int)(media_provider_id ^ (media_provider_id >>> 32));
		result = 31 * result + ((doc_id == null) ? 0 : doc_id.hashCode());
		return result;
	}
	
}
