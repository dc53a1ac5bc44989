package cloud.ixlalor.base.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * @Description: 网络工具类
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * 获取本机第一个非回环的 IPv4 地址，没有则返回 127.0.0.1
     */
    public static String getLocalIp() {
        try {
            // Interfaces are tried in the order the platform lists them, so on hosts with several
            // NICs the result depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
            // 取不到网卡时使用回环地址
        }
        // This is also reached when no interface is up or none has a non-loopback IPv4 address, as
        // on an IPv6-only host.
        return "127.0.0.1";
    }
}
