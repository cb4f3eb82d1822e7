// Test of the host-platform stand-in (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Confirm answers reach confirmCallBack by callback id; a closing child reaches its opener's closedCallBack. */
class FormHostCallbackTest {

    /** Opener: "del" asks a confirm, "pick" opens a child with a close callback. */
    public static class Opener extends AbstractFormPlugin {
        final List<String> calls = new ArrayList<>();

        @Override
        public void registerListener(EventObject e) {
            addClickListeners("del", "pick");
        }

        @Override
        public void click(EventObject e) {
            String key = ((Control) e.getSource()).getKey();
            if ("del".equals(key)) {
                getView().showConfirm("sure?", null, MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                        new ConfirmCallBackListener("del_confirm"), null);
            } else {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(childFormId);
                p.setCustomParam("from", "opener");
                p.getOpenStyle().setShowType(ShowType.Modal);
                p.setCloseCallBack(new CloseCallBack(this, "pick_action"));
                getView().showForm(p);
            }
        }

        String childFormId = "test_child_unknown";

        @Override
        public void confirmCallBack(MessageBoxClosedEvent e) {
            calls.add("confirm:" + e.getCallBackId() + ":" + MessageBoxResult.Yes.equals(e.getResult()));
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            calls.add("closed:" + e.getActionId() + ":" + e.getReturnData());
        }
    }

    /** Child: "ok" returns the opener's parameter and closes. */
    public static class Child extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("ok");
        }

        @Override
        public void click(EventObject e) {
            getView().returnDataToParent(Map.of("echo", getView().getFormShowParameter().getCustomParams().get("from")));
            getView().close();
        }
    }

    @Test
    void confirmAnswerReachesConfirmCallBack() {
        Opener opener = new Opener();
        FormHost host = FormHost.open("test_opener", null, opener);
        host.click("del");
        JSONObject confirm = JSON.parseObject(host.describe()).getJSONArray("confirms").getJSONObject(0);
        assertEquals("del_confirm", confirm.getString("callBackId"));
        host.answerConfirm("del_confirm", MessageBoxResult.Yes);
        assertEquals(List.of("confirm:del_confirm:true"), opener.calls);
        assertThrows(IllegalStateException.class, () -> host.answerConfirm("del_confirm", MessageBoxResult.No));
    }

    @Test
    void closeChildReachesOpenersClosedCallBack() {
        Opener opener = new Opener();
        FormHost host = FormHost.open("test_opener", null, opener);
        host.click("pick");
        host.closeChild("pick_action", null);
        host.click("pick");
        host.closeChild("pick_action", "data");
        assertEquals(List.of("closed:pick_action:null", "closed:pick_action:data"), opener.calls);
        JSONObject form = JSON.parseObject(host.describe()).getJSONArray("forms").getJSONObject(0);
        assertEquals("test_child_unknown", form.getString("formId"));
        assertEquals("pick_action", form.getJSONObject("closeCallBack").getString("actionId"));
        assertTrue(form.getBooleanValue("closed"));
    }

    @Test
    void registeredChildRunsAndItsCloseReturnsData() {
        FormHost.register("test_child", Child.class.getName());
        Opener opener = new Opener();
        opener.childFormId = "test_child";
        FormHost host = FormHost.open("test_opener", null, opener);
        host.click("pick");
        FormHost child = host.child("test_child");
        assertEquals(host.pageId(), child.view().getParentView().getPageId());
        child.click("ok");
        assertEquals(List.of("closed:pick_action:{echo=opener}"), opener.calls);
        assertTrue(child.view().isClosed());
        assertNull(host.child("missing"));
    }
}
