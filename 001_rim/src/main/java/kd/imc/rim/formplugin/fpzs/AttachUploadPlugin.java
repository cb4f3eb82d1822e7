/*
 * Lets the user collect attachments in a popup and hands them back to the form that opened it.
 * Listeners for the submit and cancel buttons and for the attachment panel are registered up
 * front. A submit click copies the panel's attachment list to the parent under the key uploadUrls,
 * and a click on either button closes the popup.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class AttachUploadPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
	private static Log logger = LogFactory.getLog(AttachUploadPlugin.class);

	private final static String KEY_ATTACHMENTPANEL = "attachmentpanelap";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		Button submitbutton = this.getView().getControl("submitbutton");
		submitbutton.addClickListener(this);

		Button buttonap1 = this.getView().getControl("cancel");
		buttonap1.addClickListener(this);

		AttachmentPanel panel = this.getView().getControl(KEY_ATTACHMENTPANEL);
		panel.addMarkListener(this);
		panel.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if ("submitbutton".equals(control.getKey())) {
			AttachmentPanel panel = this.getControl(KEY_ATTACHMENTPANEL);
			List<Map<String, Object>> attachInfos = panel.getAttachmentData();
			// A null or empty attachment list returns nothing, so for the parent a submit with no
			// files ends like a cancel.
			if (!CollectionUtils.isEmpty(attachInfos)) {
				Map<String, Object> customParams = new HashMap<>(1);
				customParams.put("uploadUrls", attachInfos);
				this.getView().returnDataToParent(customParams);
			}
		} else if ("cancel".equals(control.getKey())) {
			// 取消时不做处理，直接关闭页面
		}
		// Reached for both buttons, so the popup closes whether or not data went back.
		this.getView().close();
	}

}
