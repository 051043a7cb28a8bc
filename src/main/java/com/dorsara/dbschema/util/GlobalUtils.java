/*
 * Holds two process-wide values. One is a DbVersion snapshot that is copied on both set and get,
 * so callers never share the stored instance. The other is a server identifier derived from the
 * local host's network hardware address. copyProperties is the single place that defines which
 * DbVersion fields the snapshot carries.
 */
package com.dorsara.dbschema.util;

import com.dorsara.dbschema.pojo.DbVersion;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalUtils {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalUtils.class);

    private static String serverIdentify;


    private static DbVersion originalDbVersion;

    public static DbVersion getOriginalDbVersion() {
        if (originalDbVersion == null) {
            return null;
        }
        DbVersion copy = new DbVersion();
        copyProperties(originalDbVersion, copy);
        return copy;
    }

    /**
     * A null argument is ignored, so once set, the snapshot cannot be cleared through this method.
     */
    public static void setOriginalDbVersion(DbVersion originalDbVersion) {
        if (originalDbVersion == null) {
            return;
        }
        GlobalUtils.originalDbVersion = new DbVersion();
        copyProperties(originalDbVersion, GlobalUtils.originalDbVersion);
    }

    /**
     * Only a non-empty MAC string is stored. The host-name fallback and empty results are
     * recomputed on every call. If no interface has the local address, or the interface reports no
     * hardware address, the result is an empty string.
     */
    public static String getServerIdentify() {
        if (StringUtils.isNotBlank(serverIdentify)) {
            return serverIdentify;
        }
        try {

            byte[] hardwareAddress = new byte[0];
            try {
                hardwareAddress = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
            } catch (SocketException | UnknownHostException e) {
                // 无法取得 MAC 时退回主机名
                return InetAddress.getLocalHost().getHostName();
            }

            if (hardwareAddress != null && hardwareAddress.length > 0) {
                StringJoiner joiner = new StringJoiner("-");
                for (byte b : hardwareAddress) {
                    // Masking with 0xFF turns a negative byte into 0..255, and short hex is
                    // zero-padded. So bytes -1 and 10 become ff and 0a.
                    int v = b & 0xFF;
                    String hv = Integer.toHexString(v);
                    if (hv.length() < 2) {
                        hv = "0" + hv;
                    }
                    joiner.add(hv);
                }
                return serverIdentify = joiner.toString();
            } else {
                return "";
            }
        } catch (Exception e) {
            LOG.warn("can not get server mac:{}", e.getMessage());
            return "";
        }
    }

    public static final String TMPDIR = System.getProperty("java.io.tmpdir");

    /**
     * Copies exactly these six fields, so a field added to DbVersion is not carried unless it is
     * added here too.
     */
    private static void copyProperties(DbVersion source, DbVersion dest) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(dest);
        dest.setId(source.getId());
        dest.setDesc(source.getDesc());
        dest.setVersion(source.getVersion());
        dest.setUpdateTime(source.getUpdateTime());
        dest.setStatus(source.getStatus());
        dest.setBuildingServerMac(source.getBuildingServerMac());
    }

}
