// Stand-in for the central tenant of a multi-tenant deployment; not the real service.
package standin.remote;

import static standin.remote.Ledger.err;
import static standin.remote.Ledger.ok;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Background;

/**
 * The central tenant of a multi-tenant deployment (imc_config rim_multi_tenant base_url): another
 * deployment of this module, reached through its open API, here on the same data file and as its
 * "@context" user. The token endpoint checks client_id and client_secret against "@ledger".clients and
 * issues a token that the API calls carry in the access_token header. The services
 * FpzsServiceOpenApiImpl and FpzsPluginServiceOpenApiImpl run this module's local implementations (by
 * class name) on the forwarded parameters and answer {data: result}; FpzsServiceOpenApiImpl/eventCode
 * keeps the forwarded page parameters under "@ledger".events and answers their code.
 */
final class CentralTenant {
    static final String TOKEN_PATH = "/kapi/oauth2/getToken";
    static final String API_PATH = "/kapi/app/rim/";
    private static final Map<String, String> SERVICES = Map.of(
            "FpzsServiceOpenApiImpl", "kd.imc.rim.common.multitenant.service.impl.FpzsLocalService",
            "FpzsPluginServiceOpenApiImpl", "kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService");
    /** Forwarded keys in the order of the local method's arguments; else one Map takes all, one List "serialNos". */
    private static final Map<String, List<String>> ARGS = Map.of(
            "query", List.of("serialNos", "resource", "mainOrgId"),
            "afterCloseAttachUpload", List.of("uploadUrls", "customParam", "serialNo"),
            "dealWxPushInvoiceData", List.of("invoiceData", "fids", "businessParam"),
            "getFpzsAttachList", List.of("attachIds", "serialNos"),
            "getFpzsConfig", List.of("orgNumber"),
            "saveAwsAttach", List.of("attachs", "rimUser"),
            "verifyByMainIds", List.of("customParam", "mainIds", "uncheckIds"),
            "verifySequenceNoCondition", List.of("customParam", "dataJson"));

    private CentralTenant() {
    }

    static JSONObject token(JSONObject b) {
        String[] secret = RemoteStandIns.secret(b.getString("client_id"));
        if (secret == null || !secret[0].trim().equals(b.getString("client_secret"))) {
            return err("1102", "unknown client_id or wrong client_secret");
        }
        return RemoteStandIns.issueToken(b.getString("client_id"));
    }

    static JSONObject call(String path, String token, JSONObject param) {
        if (RemoteStandIns.client(token) == null) {
            return err("1101", "access_token invalid or expired");
        }
        String[] serviceMethod = path.substring(API_PATH.length()).split("/");
        String impl = serviceMethod.length == 2 ? SERVICES.get(serviceMethod[0]) : null;
        if (impl == null) {
            return err("2002", "path " + path + " not offered by the central tenant");
        }
        if ("FpzsServiceOpenApiImpl".equals(serviceMethod[0]) && "eventCode".equals(serviceMethod[1])) {
            return ok(eventCode(param));
        }
        RequestContext.set(null); // the server thread takes the data file's context afresh
        try {
            Object service = Class.forName(impl).getDeclaredConstructor().newInstance();
            List<String> keys = ARGS.get(serviceMethod[1]);
            Method method = find(service.getClass(), serviceMethod[1], keys == null ? 1 : keys.size());
            if (method == null) {
                return err("2002", "method " + serviceMethod[1] + " not offered by " + serviceMethod[0]);
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Object value;
                if (keys == null) {
                    value = Map.class.isAssignableFrom(method.getParameterTypes()[i]) ? param : param.get("serialNos");
                } else if ("orgNumber".equals(keys.get(i))) {
                    value = orgId(param.getString("orgNumber"));
                } else {
                    value = param.get(keys.get(i));
                }
                args[i] = TypeUtils.cast(value, method.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
            }
            return ok(method.invoke(service, args));
        } catch (InvocationTargetException e) {
            return err("9999", "central tenant failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            return err("9999", "central tenant failed: " + e);
        } finally {
            RequestContext.set(null);
            Background.requestEnded();
        }
    }

    private static Method find(Class<?> type, String name, int parameterCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == parameterCount) {
                return m;
            }
        }
        return null;
    }

    private static Long orgId(String number) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", number)});
        return org == null ? 0L : org.getLong("id");
    }

    private static String eventCode(JSONObject pageParams) {
        String code = DigestUtils.md5Hex(JSON.toJSONString(pageParams, SerializerFeature.MapSortField));
        synchronized (Ledger.LOCK) {
            Ledger.child(Ledger.root(), "events").put(code, pageParams);
        }
        return code;
    }
}
