/*
 * Publishes the acknowledgement for a dispatch-record change bill to the person-change queue. The
 * message holds the operation type and a PerChgParam with one business-info entry. There is no
 * notice path here. Unlike the dispatch and dispback senders, it uses the current time as the
 * effective date and adds no base-location row to dataRow.
 */
package kd.hr.ham.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

public class DispchgPersonChangeSend {
    private static final Log LOGGER = LogFactory.getLog(DispchgPersonChangeSend.class);


    public static void sendAckPersonChangeEffectMsg(DynamicObject dispchgBill, Integer operateType) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("operatetype", operateType);
        paramMap.put("billdata", buildPersonChangParam(dispchgBill));
        // A new publisher is opened on each call. The finally block closes it even if publish
        // throws, and the exception still propagates to the caller.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_perchg_queue");
        try {
            LOGGER.info("Dispchg sendAckPersonChangeEffectMsg,the message info is : [{}]", JSONObject.toJSONString(paramMap));
            pub.publish(JSONObject.toJSONString(paramMap));
        } finally {
            pub.close();
        }
    }

    private static PerChgParam buildPersonChangParam(DynamicObject dispchgBill) {
        PerChgParam perchgParam = new PerChgParam();
        perchgParam.setAppId("ham");
        perchgParam.setUserId(0L);
        // Results come back on a callback queue kept for this bill type, separate from the
        // dispatch and dispback queues.
        perchgParam.setResultCallBackQueue("ham_dispchgAck_result_queue");
        perchgParam.setBizInfoList(Collections.singletonList(buildPersonChangBizInfo(dispchgBill)));
        return perchgParam;
    }

    private static PerChgBizInfo buildPersonChangBizInfo(DynamicObject dispchgBill) {
        PerChgBizInfo perchg = new PerChgBizInfo();
        perchg.setActionId(dispchgBill.getLong("affaction.id"));
        perchg.setBillId(dispchgBill.getLong("id"));
        perchg.setBillNo(dispchgBill.getString("billno"));
        // The bill source and the dataRow key both use ham_dispatchrecordchg, so the receiver sees
        // this bill under that single entity name.
        perchg.setBillSource("ham_dispatchrecordchg");
        perchg.setOldPersonId(dispchgBill.getDynamicObject("ermanfile").getLong("person_id"));
        perchg.setOldComempId(dispchgBill.getDynamicObject("ermanfile").getLong("cmpemp_id"));
        perchg.setOldDepempId(dispchgBill.getDynamicObject("ermanfile").getLong("depemp_id"));
        perchg.setOldEmployeeId(dispchgBill.getDynamicObject("ermanfile").getLong("employee_id"));
        perchg.setOldErfileId(dispchgBill.getDynamicObject("ermanfile").getLong("id"));
        // The effective date is the moment the message is built, not a date taken from the bill,
        // so sending the same bill again later gives a later bsed.
        perchg.setBsed(new Date());
        Map<String, List<Long>> dataRowMap = new HashMap<>();
        // dataRow lists only this bill's id; no base-location lookup is made for this bill type.
        dataRowMap.put("ham_dispatchrecordchg", Collections.singletonList(dispchgBill.getLong("id")));
        perchg.setDataRow(dataRowMap);
        return perchg;
    }

}
