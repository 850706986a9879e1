/*
 * Static helpers that inspect the host the updater runs on: the OS family from the os.name
 * property, Docker detection from a marker file or the init process cgroup, root or administrator
 * rights, whether a local TCP and UDP port can be bound, a MAC-style host identifier, and the
 * Linux distribution read from release files. No method keeps state between calls; each one reads
 * system properties, network interfaces or the file system again. The supervisorctl call goes
 * through ExecutionUtils.runCmd, while the rights check starts its command directly with
 * Runtime.exec.
 */
package com.ixravan.updater.util;

import com.ixravan.updater.bean.CmdExecutionResult;
import com.ixravan.updater.bean.LinuxDistro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects details of the running environment.
 */
public class EnvironmentDetector {
    private static final Logger log = LoggerFactory.getLogger(EnvironmentDetector.class);
    /**
     * The same absolute path is checked by hasSupervisorCtl and run by callSupervisorCtl, so both
     * refer to the same binary.
     */
    public static final String SUPERVISOR_CTL = "/usr/bin/supervisorctl";

    /**
     * These are matched as substrings of the lower-cased os.name, so a value such as "Windows 10"
     * counts as Windows.
     */
    private static final String OS_LINUX = "linux";
    private static final String OS_WINDOWS = "windows";
    private static final String OS_MAC = "mac os";

    /**
     * These are compared with the ID key of /etc/os-release in getLinuxDistro. DISTRO_SUSE is not
     * in that comparison; it is set directly for the /etc/SuSE-release branch.
     */
    public static final String DISTRO_LINUX_MINT = "linuxmint";
    public static final String DISTRO_SLACKWARE = "slackware";
    public static final String DISTRO_OPENSUSE = "opensuse";
    public static final String DISTRO_CLEAROS = "clearos";
    public static final String DISTRO_DEBIAN = "debian";
    public static final String DISTRO_UBUNTU = "ubuntu";
    public static final String DISTRO_CENTOS = "centos";
    public static final String DISTRO_FEDORA = "fedora";
    public static final String DISTRO_REDHAT = "rhel";
    public static final String DISTRO_ORACLE = "ol";
    public static final String DISTRO_SUSE = "suse";

    public static boolean isWindows() {
        // os.name is a standard JVM property, and lower-casing it makes the match
        // case-insensitive.
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains(OS_WINDOWS);
    }

    public static boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains(OS_LINUX);
    }

    /**
     * Check for the Docker marker file or a docker cgroup of the init process.
     */
    public static boolean isRunningInsideDocker() {
        // The marker file is checked first because it needs no parsing; the cgroup scan is only
        // the fallback.
        if(Files.exists(Paths.get("/.dockerenv"))) {
            return true;
        }

        try {
            // try-with-resources closes the lazily read line stream. A missing or unreadable
            // /proc/1/cgroup, as on hosts without /proc, raises IOException and so reports false.
            try (Stream<String> stream = Files.lines(Paths.get("/proc/1/cgroup"))) {
                return stream.anyMatch(line -> line.contains("/docker"));
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasSupervisorCtl() {
        File supervisorCtl = new File(SUPERVISOR_CTL);
        // Both checks are needed: the file must exist, and the JVM's user must have execute
        // permission on it.
        return supervisorCtl.exists() && supervisorCtl.canExecute();
    }

    /**
     * Execute supervisor ctl
     */
    public static CmdExecutionResult callSupervisorCtl(String action, String service) throws IOException, InterruptedException {
        // No shell is involved, so action and service each reach the program as one argument. For
        // example, ("restart", "app") runs supervisorctl restart app under the configured
        // execution timeout.
        return ExecutionUtils.runCmd(new String[] {SUPERVISOR_CTL, action, service});
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * Walks the network interfaces in enumeration order and returns the hardware address of the
     * first interface that has a known Ethernet, bridge or wireless name prefix and a hardware
     * address. Interfaces with other names do not stop the walk; they set mac to a derived value
     * that a later matching interface can replace. A SocketException is thrown when no interface
     * produced a value.
     */
    public static String getMACAddress() throws SocketException {
        // mac stays null until some interface sets it; if it is still null at the end, the method
        // throws.
        String mac = null;

        Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
        while (eni.hasMoreElements()) {
            NetworkInterface iface = eni.nextElement();
            String name = iface.getName();

            // Check eth? to compensate for odd naming, e.g. eth0_1 on some installations, and ensX
            // on newer installations and predicteble based on PCI connector, i.e. eno1, enp10s0. No
            // such luck for VLANs.
            if (name.startsWith("eth") || name.startsWith("eno") || name.startsWith("ens")
                    || name.startsWith("enp") || name.startsWith("enx")
                    || name.startsWith("virbr") || name.startsWith("wlan")) {
                // The hardware address can be null, for example for an interface without one; such
                // interfaces are skipped and the walk goes on.
                byte[] hardAddr = iface.getHardwareAddress();
                StringBuilder sb = new StringBuilder();

                if (hardAddr == null) {
                    continue;
                } else {
                    log.info("Detected network interface: {}", name);

                    // Log addresses
                    for (InetAddress inetAddr : Collections.list(iface.getInetAddresses())) {
                        log.info("Interface address: {}", inetAddr);
                    }

                    // Each byte is printed as two upper-case hex digits, with a colon between
                    // bytes but not after the last one: {0x00, 0x1A, 0x2B} gives "00:1A:2B". %02X
                    // prints a negative byte as its unsigned value, so (byte) 0xAB gives "AB".
                    for (int i = 0; i < hardAddr.length; i++) {
                        sb.append(String.format("%02X%s", hardAddr[i], (i < hardAddr.length - 1) ? ":" : ""));
                    }

                    mac = sb.toString();
                    log.info("MAC address: {}", mac);
                    // break ends the walk, so no later interface can overwrite this address.
                    break;
                }
            } else {
                // Names with the venet or lo prefix set a fixed string. The local-host fallback
                // below then runs for every non-matching interface and replaces that value
                // whenever it gets an IPv4 address.
                if (name.startsWith("venet")) {
                    // OpenVZ virtual network device
                    mac = "00:OP:EN:00:VZ:00";
                } else if (name.startsWith("lo")) {
                    mac = "CA:FE:00:7F:01:00";
                } else {
                    log.warn("Unknown network interface: {}", name);
                }

                // Take the local IP address as MAC address
                try {
                    // If getLocalHost fails to resolve the host, the failure is logged and mac
                    // keeps whatever value it had before.
                    InetAddress addr = InetAddress.getLocalHost();
                    byte[] ipaddr = addr.getAddress();

                    if (ipaddr.length == 4) {
                        StringBuilder sb = new StringBuilder("CA:FE:");
                        sb.append(String.format("%02X", ipaddr[1])).append(":");
                        sb.append(String.format("%02X", ipaddr[0])).append(":");
                        sb.append(String.format("%02X", ipaddr[3])).append(":");
                        sb.append(String.format("%02X", ipaddr[2]));
                        mac = sb.toString();
                    } else {
                        log.warn("Hostid for IPv6 addresses not implemented yet");
                    }
                } catch (UnknownHostException e) {
                    log.warn(e.getMessage(), e);
                }
            }
        }

        if (mac != null) {
            return mac;
        } else {
            throw new SocketException("Missing network interface");
        }
    }

    /**
     * Check for administrator rights
     */
    public static boolean isAdministrator() throws IOException, InterruptedException {
        // On Windows the result is only the exit code of the registry query: 0 gives true and any
        // other code gives false.
        if (isWindows()) {
            String command = "reg query \"HKU\\S-1-5-19\"";
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
            return p.exitValue() == 0;
        } else {
            // Elsewhere the user id printed by id -u is compared with 0, the root uid. The output
            // is trimmed first to drop the trailing newline.
            Process p = Runtime.getRuntime().exec("id -u");
            p.waitFor();
            String id = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
            return "0".equals(id.trim());
        }
    }

    public static String getWorkingDir() {
        return System.getProperty("user.dir");
    }

    /**
     * Check a local port
     */
    public static boolean checkUsedPort(int port) {
        // Returns true when the port is in use. It binds a TCP server socket and then a UDP socket
        // to the port, and an IOException from either bind counts as in use. When both binds
        // succeed it returns false, and the finally block closes whichever sockets were opened. A
        // port outside 0 to 65535 makes the constructors throw IllegalArgumentException, which is
        // not caught here.
        log.debug("checkUsedPort({})", port);
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (ss != null) {
                try { ss.close(); } catch (IOException e) { /* Do nothing */ }
            }
        }
    }

    /**
     * Get linux distro details
     */
    public static LinuxDistro getLinuxDistro() throws IOException {
        // The release files are tried in a fixed order: /etc/os-release, then /etc/centos-release,
        // then /etc/SuSE-release. The first one that exists decides the result. Every unrecognised
        // case returns a LinuxDistro with no fields set rather than null.
        File osRelease = new File("/etc/os-release");
        File centosRelease = new File("/etc/centos-release");
        File suseRelease = new File("/etc/SuSE-release");

        if (osRelease.exists()) {
            log.info("Found: {}", osRelease.getAbsolutePath());
            // os-release consists of KEY=value lines, which Properties can load. Quoted values
            // keep their quotes here, and getProperty strips them.
            Properties prop = new Properties();
            try (InputStream is = Files.newInputStream(osRelease.toPath())) {
                prop.load(is);
            }

            String id = getProperty(prop, "ID");
            String name = getProperty(prop, "NAME");
            String version = getProperty(prop, "VERSION_ID");

            // Only IDs in this list fill in the result. Any other ID, including a missing one
            // (null), gives an empty LinuxDistro.
            if (DISTRO_DEBIAN.equals(id) || DISTRO_UBUNTU.equals(id) || DISTRO_LINUX_MINT.equals(id)
                    || DISTRO_CENTOS.equals(id) || DISTRO_REDHAT.equals(id) || DISTRO_FEDORA.equals(id)
                    || DISTRO_CLEAROS.equals(id) || DISTRO_SLACKWARE.equals(id) || DISTRO_ORACLE.equals(id)
                    || DISTRO_OPENSUSE.equals(id)) {
                LinuxDistro distro = new LinuxDistro();
                distro.setId(id);
                distro.setName(name);
                distro.setVersion(version);
                return distro;
            } else {
                return new LinuxDistro();
            }
        } else if (centosRelease.exists()) {
            log.info("Found: {}", centosRelease.getAbsolutePath());
            // CentOS release 6.4 (Final)
            String txt = IOUtils.toString(centosRelease.toURI(), StandardCharsets.UTF_8);
            // Splitting "CentOS release 6.4 (Final)" on whitespace puts the name at index 0 and
            // the version at index 2, so at least three tokens are required.
            String[] data = txt.split("\\s+");

            if (data.length > 2) {
                LinuxDistro distro = new LinuxDistro();
                distro.setId(DISTRO_CENTOS);
                distro.setName(data[0]);
                distro.setVersion(data[2]);
                return distro;
            } else {
                return new LinuxDistro();
            }
        } else if (suseRelease.exists()) {
            log.info("Found: {}", suseRelease.getAbsolutePath());
            LinuxDistro distro = new LinuxDistro();
            distro.setId(DISTRO_SUSE);

            // A line starting with SUSE (in any case) sets the name. A line starting with VERSION
            // sets the trimmed text after its first '=', so "VERSION = 11" gives "11". A later
            // matching line overwrites an earlier one.
            for (String ln : FileUtils.readLines(suseRelease, StandardCharsets.UTF_8)) {
                if (ln.toUpperCase().startsWith("SUSE")) {
                    distro.setName(ln);
                } else if (ln.startsWith("VERSION")) {
                    distro.setVersion(ln.substring(ln.indexOf("=") + 1).trim());
                }
            }

            return distro;
        } else if (new File("/etc/redhat-release").exists()) {
            // TODO Test and adjust
            return new LinuxDistro();
        } else if (new File("/etc/debian_release").exists()) {
            // TODO Test and adjust
            return new LinuxDistro();
        } else if (new File("/etc/debian_version").exists()) {
            // TODO Test and adjust
            return new LinuxDistro();
        } else if (new File("/etc/lsb-release").exists()) {
            // TODO Test and adjust
            return new LinuxDistro();
        }

        return new LinuxDistro();
    }

    /**
     * Strips the surrounding double quotes from an os-release value, so "\"Ubuntu\"" becomes
     * "Ubuntu"; an unquoted value or null is returned as it is.
     */
    private static String getProperty(Properties prop, String key) {
        String value = prop.getProperty(key);

        if (value != null && value.startsWith("\"")) {
            value = value.substring(1, value.lastIndexOf("\""));
        }

        return value;
    }

    /**
     * Wait some seconds
     */
    public static void wait(int seconds) {
        // Sleeps one second per iteration, prints a dot, and ends with a newline. An interrupt is
        // logged and cuts only the current second short. Zero or a negative count prints just the
        // newline.
        for (int i = 1; i <= seconds; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
            }

            System.out.print(".");
            System.out.flush();
        }

        System.out.println();
    }
}
