/*
 * Turns an AI service response map into text. When errCode is the string "0" it returns
 * data.llmValue, otherwise errMsg, both through D.s.
 */
package kd.isc.iscb.formplugin.robort;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class SmartRobotUtil {

    public static String formatAiResp(Map<String, Object> resp)
    {
        if("0".equals(resp.get("errCode"))){
            //成功
            Map<String, Object> aiData = (Map<String, Object>)resp.get("data");
            Object llmValue = aiData.get("llmValue");
            return D.s(llmValue);
        }
        else{
            return D.s(resp.get("errMsg"));
        }

    }
}
