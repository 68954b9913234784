package payload

import android.util.JsonReader
import java.io.Reader

class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads nextRequestWaitMillis from a JSON object; other fields are skipped, a missing one gives 0. */
        @JvmStatic
        fun parse(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            var waitMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") {
                    waitMillis = json.nextLong()
                } else {
                    json.skipValue()
                }
            }
            json.endObject()
            return LogResponse(waitMillis)
        }
    }
}
