package com.garsadex.vpn.client.service.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garsadex.ssl.vpn.common.LineSelectionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LineSelectionTest {
    @Test
    public void answeringLineIsSelectedCachedAndReused() throws Exception {
        LineSelectionModel.getInstance().init(RuntimeEnvironment.getApplication());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket gone = new ServerSocket(0, 5, local);
        gone.close();
        ServerSocket live = new ServerSocket(0, 5, local);
        String dead = "https://127.0.0.1:" + gone.getLocalPort();
        String answering = "https://127.0.0.1:" + live.getLocalPort();
        String lines = dead + ";" + answering;

        LineSelectResult result = (LineSelectResult) select(lines, TaskType.LOGIN_FAILED);
        assertEquals(answering, result.selectUrl);
        assertArrayEquals(new String[]{dead, answering}, result.candidates);

        live.close();
        // no line answers now, yet a connect reuses the cached line
        result = (LineSelectResult) select(lines, TaskType.CONNECT);
        assertEquals(answering, result.selectUrl);

        // a selection that must probe again reports that no line answers
        assertEquals(-5, select(lines, TaskType.LOGIN_FAILED));
    }

    /** A selected line whose VPN address is missing or too short to hold a host is ignored. */
    @Test
    public void selectedLineWithoutVpnAddressIsIgnored() {
        LineSelectionModel model = LineSelectionModel.getInstance();
        model.init(RuntimeEnvironment.getApplication());
        model.onSelectLineSuccess(new LineSelectResult("https://127.0.0.1:443", 0, null, null));
        model.onSelectLineSuccess(new LineSelectResult("https://127.0.0.1:443", 0, "https:", null));
    }

    private static Object select(String lines, TaskType type) throws InterruptedException {
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        LineSelectManager.getInstance().startSelection(lines, type, new SelectLineCallback() {
            @Override
            public void onSelectLineSuccess(LineSelectResult selectedLine) {
                outcome.add(selectedLine);
            }

            @Override
            public void onSelectLineFailed(int errCode) {
                outcome.add(errCode);
            }
        }, null);
        return outcome.poll(10, TimeUnit.SECONDS);
    }
}
