/*
 * Holds permission item identifiers as string constants, in two groups: ITEM_ constants named
 * after standard operations, and constants named after rim_ entries. The class has no methods or
 * state. Each value is an opaque identifier kept exactly as written, because changing any
 * character makes it a different identifier.
 */
package kd.imc.rim.common.constant;

/**
 * Only static string constants, with no behaviour; any code that needs a permission item reads the
 * matching field.
 */
public class PermItemConst {

	// 启用权限项
	public static final String ITEM_VIEW = "47150e89000000ac";
	public static final String ITEM_NEW = "47156aff000000ac";
	public static final String ITEM_MODIFY = "4715a0df000000ac";
	public static final String ITEM_DELETE = "4715e1f1000000ac";
	public static final String ITEM_DISABLE = "47160c2b000000ac";
	public static final String ITEM_AUDIT = "47162f66000000ac";
	public static final String ITEM_UNAUDIT = "47165e8e000000ac";
	public static final String ITEM_ENABLE = "4730fc5d000000ac";
	public static final String ITEM_OPENMAINPAGE = "4730fc9d000000ac";
	public static final String ITEM_PRINT = "4730fc9e000000ac";
	public static final String ITEM_SUBMIT = "804f6478000000ac";
	public static final String ITEM_UNSUBMIT = "80513207000000ac";
	public static final String ITEM_ASSIGN = "80513208000000ac";
	public static final String ITEM_UNASSIGN = "80513209000000ac";
	/**
	 * These three operation items sit after the print item and share the ITEM_ naming, although
	 * their values differ in form from the items above them.
	 */
	public static final String ITEM_DOWNLOAD = "4730fc9f000007ae";
	public static final String ITEM_IMPORT = "4730fc9f000003ae";
	public static final String ITEM_EXPORT = "4730fc9f000004ae";

	/**
	 * These two are separate identifiers from ITEM_EXPORT, so checking one of them does not cover
	 * the others.
	 */
	public static final String ITEM_EXPORT_01 = "1O2SPYDXPUDW";
	public static final String ITEM_EXPORT_HEAD = "29ROM/MNM/2K";
	/**
	 * From here on, each field name keeps its rim_ spelling as it stands, and each value is a
	 * separate opaque identifier.
	 */
	public static final String rim_deduction_cx = "1JF922TYAB3O";
	public static final String rim_tax_deduction_cx = "1JF94HMHM=C5";
	public static final String rim_rim_deduction = "1JF99PN24IWY";
	public static final String rim_pc_scanner = "1PAF9M===5VG";
	public static final String rim_pc_scan_gun = "1PAFDMU3AIX/";
	public static final String rim_pc_excel = "1PAFGP5MO1NU";
	public static final String rim_inv_check_temp = "232T7GFDOWDW";
	public static final String rim_pc_upload = "1PAF60J9M7WZ";
	public static final String rim_import_tax_excel = "2KWI8JKKG+35";
	public static final String rim_pc_input = "1PAF7SR=C+7R";
	public static final String rim_mobile_input = "1PAFLXB8W=PY";
	public static final String rim_paper_receipt = "1VXP9=N6T3O6";
	public static final String rim_company_invoice = "1PAM=A8AGPM5";
	public static final String rim_person_invoice = "1PAMBWYHD5D6";
	public static final String rim_invoice_import = "251PPI92VIL5";
	public static final String rim_paper_unsign = "2633TNGWR5RK";
	public static final String rim_view_inv_import = "263VK6XB31JH";
	public static final String rim_download_invoice = "23+Y3P5F6LEE";
	public static final String rim_agric_confirm = "49YMZ5ZV1DE4";
	public static final String rim_pc_invoice = "2V028XVEL=BE";
	public static final String rim_pc_oversea = "2V023RWTG3GO";
	public static final String rim_pc_oversea_file_upload = "2V02=F2VFXC/";
	public static final String rim_pc_oversea_phone_upload = "2V02DSSXYZE2";
	public static final String rim_pc_oversea_scanner = "2V02F7J10X/W";
	public static final String rim_pc_oversea_company = "2V02GK/BBYRJ";
	public static final String rim_pc_oversea_person = "2V02HPSE7AGA";
	public static final String rim_pc_oversea_enter = "48KY=B1YYV3F";
	public static final String rim_pc_contract = "2V02J5HYVQMX";
	public static final String rim_pc_contract_file_upload = "";
	public static final String rim_pc_contract_phone_upload = "";
	public static final String rim_pc_contract_scanner = "";
	public static final String rim_pc_contract_company = "";
	public static final String rim_pc_contract_person = "";
	public static final String rim_pc_attach = "2V02Q0K5CRVZ";
	public static final String rim_pc_attach_upload = "1MG7VC679AW5";
	public static final String rim_pc_attach_phone_upload = "2VK83M97B5Y7";
	public static final String rim_pc_attach_person = "3YAT17BI+S3J";
	public static final String rim_pc_attach_scanner = "2VK856A7BY50";
	public static final String rim_mobile_invoice = "2V02R21X9BZ=";
	/**
	 * The mobile invoice entries that follow each have their own identifier, distinct from
	 * rim_mobile_invoice just above.
	 */
	public static final String rim_mob_invoice_camera = "2V02RZGF97HS";
	public static final String rim_mob_invoice_scan_qrcode = "2VJYQ1F5XMY6";
	public static final String rim_mob_invoice_hand_add = "2VJYV7=4R15=";
	public static final String rim_mob_invoice_message = "2VJYWXXM0YZL";
	public static final String rim_mob_invoice_email = "2VJYY7B7V5LS";
	public static final String rim_mob_invoice_pocket = "2VJZ+AFK7RKV";
	public static final String rim_mob_invoice_wxcard = "34KSE51+66IU";
	public static final String rim_mobile_oversea = "2V02ZG8+22N5";
	public static final String rim_mob_oversea_camera = "2V03+GI=OYGZ";
	public static final String rim_mob_oversea_pocket = "2V03/BKJ5EH3";
	public static final String rim_mobile_attach = "2V030AI4TV34";
	public static final String rim_mob_attach_camera = "2V031VW2NS9Q";
	public static final String rim_mob_attach_pocket = "2V03303Z+/X2";
	public static final String rim_mobile_contract = "2VFRDCWOI8OQ";
	public static final String rim_mobile_filebag_scan = "4J+EQ9UPZP88";
	public static final String rim_down_tax_file = "48EKVCB5B1WR";
	/**
	 * The three recorded_ items (commit, update and revoke) are separate identifiers, so each
	 * operation is checked on its own.
	 */
	public static final String rim_recorded_commit = "4=GX4UAPWE=I";
	public static final String rim_recorded_update = "4D4IQNPGQ6XP";
	public static final String rim_recorded_revoke = "4=GX84IW7SXY";

}
