/*
 * Computes an MD5 checksum over a log envelope's payload attachments and returns a new envelope
 * with check_sum set, leaving the input envelope as it was.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.xps.pomelo.log.HandsetLogPKT;
import com.htc.xps.pomelo.log.LogPayload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Checksums of log envelopes. */
public class PacketUtil {
    /**
     * The envelope with check_sum set to the hex MD5 of its payloads' attachments, in order.
     */
    public static HandsetLogPKT calcLogPacketCheckSum(HandsetLogPKT packet) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (packet.payload != null) {
                for (LogPayload payload : packet.payload) {
                    if (payload.attachment != null) {
                        // Payloads without an attachment add nothing, so an envelope with no
                        // attachments gets the MD5 of empty input.
                        md5.update(payload.attachment.toByteArray());
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Two lowercase hex digits per byte turn the 16-byte digest into a 32-character
                // string.
                hex.append(String.format("%02x", b));
            }
            return new HandsetLogPKT.Builder(packet).check_sum(hex.toString()).build();
        } catch (NoSuchAlgorithmException e) {
            return packet;
        }
    }
}
