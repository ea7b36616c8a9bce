/*
 * Saves and restores the group table, the city and place location caches and three tag tables
 * through the key/value backup API. onBackup queries each table through the content resolver,
 * turns it into bytes with MCPBackupUtils or TagBackupAgent, and writes one entity per key.
 * onRestore reads every entity first, holding group, city and place bytes in memory and passing
 * tag bytes to TagBackupAgent with a file path as they arrive. It applies the group, city and
 * place restores only after the whole stream is read. The key strings written by onBackup must
 * match those onRestore compares against.
 */
package com.htc.mediamanager.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.htc.lib1.frisbee.HtcBackupAgent;
import com.htc.mediamanager.Constants;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.LocationBackupRestoreUtil;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;
import com.htc.mediamanager.retriever.tag.TagBackupAgent;

public class MCPBackupAgent extends HtcBackupAgent {

	private static final String TAG = "MCPBackupAgent";
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) {
		
		LOG.D(TAG, String.format("DNABackupService onBackup+ " 
				+ " thread id: %d", Thread.currentThread().getId()));
								  
		
		
		ContentResolver cr = getContentResolver();
		// One cursor variable serves all three queries; each cursor is closed before the next
		// query, so finally only has to close the last one.
		Cursor cursor = null;
		byte[] mcp_data;
		byte[] city_data;
		byte[] place_data;
		byte[] tag_info_data;
		byte[] tag_positive_data;
		byte[] tag_negative_data;
		TagBackupAgent tagBackupAgent = new TagBackupAgent(this);
		
		
		try {
			cursor = cr.query(MCPBackupUtils.URI_GRUOP, null, null, null, null);
			LOG.D(TAG, "cursor size = " + (cursor == null ? 0 : cursor.getCount()));
			
			mcp_data = MCPBackupUtils.toXML(cursor);
			
			// A null group result ends the backup before any entity is written, so city, place and
			// tag data are skipped too; finally still closes the cursor.
			if (mcp_data == null) {
				LOG.D(TAG, "onBackup- invalid mcp_data. skip backup");
				return;
			}
			
			// Only the S60 group key is written here, although onRestore also accepts the plain
			// group key.
			data.writeEntityHeader("key_mcp_group_table_S60", mcp_data.length);
			data.writeEntityData(mcp_data, mcp_data.length);
			
			LOG.V(TAG, "Backup city");
			cursor.close();
			cursor = cr.query(CityCacheDbHelper.CONTENT_URI, null, null, null, null);
			LOG.D(TAG, "City cursor size = " + (cursor == null ? 0 : cursor.getCount()));
			city_data = MCPBackupUtils.cityDataToXML(cursor);
			// City and place entities are optional: a null result just leaves that key out and the
			// backup continues.
			if(city_data != null) {
				data.writeEntityHeader("key_city_table", city_data.length);
				data.writeEntityData(city_data, city_data.length);
				LOG.D(TAG, "City data size: " + city_data.length);
			}
			
			LOG.V(TAG, "Backup place");
			cursor.close();
			cursor = cr.query(PlaceCacheDbHelper.CONTENT_URI, null, null, null, null);
			LOG.D(TAG, "cursor size = " + (cursor == null ? 0 : cursor.getCount()));
			place_data = MCPBackupUtils.placeDataToXML(cursor);
			if(place_data != null) {
				data.writeEntityHeader("key_place_table", place_data.length);
				data.writeEntityData(place_data, place_data.length);
				LOG.D(TAG, "Place data size: " + place_data.length);
			}
			
			cursor.close();
			
			/*Backup Tag related data*/
			String str_taginfo = tagBackupAgent.getBackupTagInfo(cr);
			// The positive and negative tables are only tried when the tag info string is
			// non-empty, so an empty tag info leaves all three tag keys out even if the other two
			// hold data.
			if( str_taginfo!= null && str_taginfo.length() >0){
				// getBytes encodes with the platform default charset.
				tag_info_data = str_taginfo.getBytes();
				if(tag_info_data != null && tag_info_data.length > 0){
					data.writeEntityHeader("key_tag_info_table", tag_info_data.length);
					data.writeEntityData(tag_info_data, tag_info_data.length);
				}
				String strPostive = tagBackupAgent.getBackupPositiveInfo(cr);
				if( strPostive!= null && strPostive.length() >0){
					tag_positive_data = strPostive.getBytes();
					if(tag_positive_data != null && tag_positive_data.length > 0){
						data.writeEntityHeader("key_tag_positive_table", tag_positive_data.length);
						data.writeEntityData(tag_positive_data, tag_positive_data.length);
					}
					
				}
				String strNegative = tagBackupAgent.getBackupNegativeInfo(cr);
				if( strNegative!= null && strNegative.length() >0){
					tag_negative_data = strNegative.getBytes();
					if(tag_negative_data != null && tag_negative_data.length > 0){
						data.writeEntityHeader("key_tag_negative_table", tag_negative_data.length);
						data.writeEntityData(tag_negative_data, tag_negative_data.length);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            LOG.E(TAG, "onBackup write data fail");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		LOG.D(TAG, "onBackup-");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) {
		
		LOG.D(TAG, String.format("DNABackupService onRestore+ " 
				+ " thread id: %d", Thread.currentThread().getId()));
		
		byte[] mcp_data = null;
		byte[] city_data = null;
		byte[] place_data = null;
		TagBackupAgent tagBackupAgent = new TagBackupAgent(this);
		
		try {
			
			// Keys not matched below are passed over, since readNextHeader skips any entity data
			// left unread.
			while (data.readNextHeader()) {
				String key = data.getKey();
				LOG.D(TAG, "onRestore key = " + key);
				// If both group keys appear, the later one in the stream wins, because each
				// overwrites mcp_data.
				if (key.equals("key_mcp_group_table_S60")) {
					mcp_data = MCPBackupUtils.extractData(data);
				} else if (key.equals("key_mcp_group_table")) {
					// Only data under the plain key also stores PREFS_VALUE_BACKUP_SENSE55 under
					// PREFS_KEY_BACKUP_SENSE in the default shared preferences, applied
					// asynchronously.
					mcp_data = MCPBackupUtils.extractData(data);
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				
					if(prefs != null){
						final SharedPreferences.Editor editor = prefs.edit().putInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SENSE55);
						editor.apply();
					}									
				}			
				else if (key.equals("key_tag_info_table")) {
					byte[] tag_info_data = MCPBackupUtils.extractData(data);
					// Each tag table goes to TagBackupAgent as soon as it is read, with its own
					// file under the app's files directory, rather than being held until the loop
					// ends.
					tagBackupAgent.backupData(tag_info_data, getFilesDir().getAbsolutePath() + "/tag_info.raw");
				}
				else if (key.equals("key_tag_positive_table")) {
					byte[] tag_positive_data = MCPBackupUtils.extractData(data);
					tagBackupAgent.backupData(tag_positive_data, getFilesDir().getAbsolutePath() + "/tag_positive.raw");
				}
				else if (key.equals("key_tag_negative_table")) {
					byte[] tag_negative_data = MCPBackupUtils.extractData(data);
					tagBackupAgent.backupData(tag_negative_data, getFilesDir().getAbsolutePath() + "/tag_negative.raw");
				}
				else if(key.equals("key_city_table")) {
					city_data = MCPBackupUtils.extractData(data);
					LOG.D(TAG, "City data size: " + city_data.length);
				} else if(key.equals("key_place_table")) {
					place_data = MCPBackupUtils.extractData(data);
					LOG.D(TAG, "Place data size: " + place_data.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E(TAG, "onRestore- extract data fail");
			return;
		}
		
		// Restores run in a fixed order, group, then city, then place, and each is skipped with a
		// warning when its key was absent.
		if (mcp_data != null) {
			MCPBackupUtils.restoreMCPGroupTable(this, mcp_data);
		} else {
			LOG.W(TAG, "onRestore- invalid mcp_data. skip restore");
		}
		
		if(city_data != null) {
			// The location cache is marked modified before city rows are restored, and the place
			// branch below does the same.
			LocationBackupRestoreUtil.setLocationCacheContentModified( getApplicationContext(), true);
			LOG.V(TAG, "Restore city data.");
			MCPBackupUtils.restoreCityTable(this, city_data);
		} else {
			LOG.W(TAG, "onRestore- invalid city data. skip restore!");
		}
		
		if(place_data != null) {
			LocationBackupRestoreUtil.setLocationCacheContentModified( getApplicationContext(), true);
			LOG.V(TAG, "Restore place data.");
			MCPBackupUtils.restorePlaceTable(this, place_data);
		} else {
			LOG.W(TAG, "onRestore- invalid place data. skip restore!");
		}
		
		LOG.D(TAG, "onRestore-");
	}

}
