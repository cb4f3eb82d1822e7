// Test of the host-platform stand-in (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The opening events come in platform order, and a cancel in preOpenForm stops the opening. */
class FormHostOpeningTest {

    static class Recorder extends AbstractFormPlugin {
        final List<String> calls = new ArrayList<>();
        final String cancelMessage;

        Recorder(String cancelMessage) {
            this.cancelMessage = cancelMessage;
        }

        @Override public void initialize() { calls.add("initialize"); }
        @Override public void registerListener(EventObject e) { calls.add("registerListener"); }

        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            calls.add("preOpenForm:" + e.getFormShowParameter().getCustomParams().get("k"));
            if (cancelMessage != null) {
                e.setCancel(true);
                e.setCancelMessage(cancelMessage);
            }
        }

        @Override public void loadData(LoadDataEventArgs e) { calls.add("loadData"); }

        @Override
        public void afterCreateNewData(EventObject e) {
            calls.add("afterCreateNewData");
            getView().showTipNotification("opened");
        }

        @Override public void beforeBindData(EventObject e) { calls.add("beforeBindData"); }
        @Override public void afterBindData(EventObject e) { calls.add("afterBindData"); }
    }

    @Test
    void opensInPlatformOrder() {
        Recorder plugin = new Recorder(null);
        FormHost host = FormHost.create("test_form", Map.of("k", "v"), plugin);
        assertTrue(host.open());
        assertEquals(List.of("initialize", "registerListener", "preOpenForm:v", "afterCreateNewData",
                "beforeBindData", "afterBindData"), plugin.calls);
        JSONObject d = JSON.parseObject(host.describe());
        assertTrue(d.getBooleanValue("opened"));
        assertEquals("opened", d.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    void cancelInPreOpenFormStopsTheOpening() {
        Recorder plugin = new Recorder("refused");
        FormHost host = FormHost.create("test_form", Map.of("k", "v"), plugin);
        assertFalse(host.open());
        assertEquals(List.of("initialize", "registerListener", "preOpenForm:v"), plugin.calls);
        JSONObject d = JSON.parseObject(host.describe());
        assertFalse(d.getBooleanValue("opened"));
        assertEquals("refused", d.getString("cancelMessage"));
        assertTrue(d.getJSONArray("messages").isEmpty());
    }
}
