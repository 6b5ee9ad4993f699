// Stand-in (test and start-command side): one entry point that starts every stand-in TV and host
// together on its loopback address, with the settings that point the app's SSDP search and
// Wake-on-LAN at this machine. The *.example hosts resolve through jdk.net.hosts.file, which the
// JVM reads once at its start (surefire's argLine sets it).
package standin;

import standin.androidtv.AndroidTv;
import standin.dlna.Renderer;
import standin.hisense.HisenseTv;
import standin.lg.Netcast;
import standin.lg.WebOs;
import standin.roku.Roku;

public final class StandIns {
    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        System.setProperty("connectsdk.ssdp.address", "127.0.0.1:1900");
        System.setProperty("networktools.wol.address", "127.0.0.1");
        Ssdp.start();
        Wol.start();
        Roku.start();
        WebOs.start();
        Netcast.start();
        Renderer.start();
        AndroidTv.start();
        HisenseTv.start();
    }

    public static synchronized void stop() {
        HisenseTv.stop();
        AndroidTv.stop();
        Renderer.stop();
        Netcast.stop();
        WebOs.stop();
        Roku.stop();
        Wol.stop();
        Ssdp.stop();
    }
}
