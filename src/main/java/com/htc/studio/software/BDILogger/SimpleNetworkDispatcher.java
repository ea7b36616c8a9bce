/*
 * Packs up to 40 stored hits into one HandsetLogPKT envelope and uploads it through LogLib,
 * returning the ids of the hits it handled. Each hit's payload is parsed as a BDIPayload with
 * Wire, stamped with a send time and appended with the app id and record timestamp. The checksum
 * is then computed over the finished envelope. If none of up to three send attempts returns 200,
 * an empty list is returned.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.xps.pomelo.log.HandsetLogPKT;
import com.htc.studio.software.BDILogger.Loglib.LogLib;
import com.htc.studio.software.BDILogger.Loglib.PacketUtil;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SimpleNetworkDispatcher implements Dispatcher {
    private final Context mContext;
    private static final LogLib mLogLib = new LogLib();

    /**
     * Static, so each constructed dispatcher overwrites the app id used by all of them.
     */
    private static String mAppId;

    SimpleNetworkDispatcher(Context context) {
        mContext = context.getApplicationContext();
        mAppId = BDILogger.getAppId();
    }

    public Collection<String> dispatchHits(List<Hit> hits) {
        // Caps one envelope at 40 hits; with 55 hits, only the first 40 are handled in this call.
        int maxHits = Math.min(hits.size(), 40);
        List<String> hitIdsDispatched = new ArrayList<>(maxHits);

        HandsetLogPKT.Builder envelop = BDILogFillingHelper.makeEnvelop(mContext);
        Log.vDebug("log envelop = \n" + envelop.build().toString());
        for (int i = 0; i < maxHits; i++) {
            Hit hit = hits.get(i);
            BDIPayload bdipayload;
            Wire wire = new Wire();
            try {
                bdipayload = wire.parseFrom(hit.getHitPayload(), BDIPayload.class);
            } catch (IOException e) {
                Log.eDebug("Error: dispatchHits(). Can't parse from hit in database. skip this hit.");
                // A hit that cannot be parsed is reported as dispatched even though nothing of it
                // is sent.
                hitIdsDispatched.add(Long.toString(hit.getHitId()));
                continue;
            }
            // append the send Timestamp to the payload
            BDIPayload.Builder bdipayloadBuilder = new BDIPayload.Builder(bdipayload);
            // The send time is taken at dispatch and is separate from record.ts, which stays the
            // time the record was made.
            this.fillSendTimestamp(bdipayloadBuilder);
            bdipayload = bdipayloadBuilder.build();
            Log.vDebug(bdipayload.toString());
            // finally, append the payload to the envelop.
            BDILogFillingHelper.appendPayload(envelop, mAppId, bdipayload.record.ts, bdipayload.toByteArray());
            Log.vDebug("[size] BDIPayload size=" + bdipayload.getSerializedSize());
            Log.vDebug("[size] Envelope size=" + envelop.build().getSerializedSize());
            hitIdsDispatched.add(Long.toString(hit.getHitId()));
        }

        // send LogPacket
        HandsetLogPKT log = envelop.build();
        // Must run after all payloads are appended, because the checksum covers the complete
        // packet.
        log = PacketUtil.calcLogPacketCheckSum(log);
        int retry = 0;
        int sendResult = 0;
        while (retry < 3) {
            sendResult = mLogLib.sendLogEnvelope(log);
            Log.dDebug("Dispatcher, Loglib return=" + sendResult);
            if(sendResult == 200) {
                break;
            }else {
                Log.wDebug("Dispatcher, Loglib send log Fail !!! ");
                retry++;
            }
        }

        if(sendResult != 200) {
            // Clearing the list also drops the ids of unparseable hits, so those are reported
            // again on a later call.
            hitIdsDispatched.clear();// sending failed, report no hits as dispatched
        }

        return hitIdsDispatched;
    }

    private void fillSendTimestamp(BDIPayload.Builder payload){
        Timestamp.Builder timestampInfo = BDILogFillingHelper.fillTimestamp();
        payload.send(timestampInfo.build());
    }
}
