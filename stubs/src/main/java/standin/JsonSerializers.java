// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.io.IOException;
import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** fastjson output of DynamicObject (a map of its properties) and LocaleString (its text). */
public class JsonSerializers implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        if (object instanceof DynamicObject) {
            serializer.write(((DynamicObject) object).toMap());
        } else {
            serializer.write(((ILocaleString) object).getLocaleValue());
        }
    }
}
