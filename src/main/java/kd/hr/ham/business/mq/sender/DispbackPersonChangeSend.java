/*
 * Publishes person-change messages for a dispatch-return (dispback) bill. It follows the same two
 * paths as the dispatch sender: a ChgRecordExecutorDto notice goes to the change-record queue, and
 * a PerChgParam acknowledgement, wrapped with the operation type, goes to the person-change queue.
 * The differences lie in the dates and the action id. The notice's bsed is the end date itself,
 * while the acknowledgement's effective date is the day after the end date. Both paths fall back
 * to the affaction field itself when affaction.id gives no value.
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
import kd.hr.ham.business.util.PersonChangeHelper;
import kd.hr.ham.common.dispatch.bean.ChgRecordExecutorDto;
import kd.hr.ham.common.dispatch.utils.ObjectUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

import org.apache.commons.lang3.StringUtils;

public class DispbackPersonChangeSend {
    private static final Log LOGGER = LogFactory.getLog(DispbackPersonChangeSend.class);
    /**
     * Field of the bill that holds the id of its linked ermanfile record; it is the key for the
     * base-location lookup.
     */
    private static final String ERMANFILEID = "ermanfile_id";

    public static void sendNoticePersonChangeMsg(DynamicObject dispbackBill, Integer operateType) {
        ChgRecordExecutorDto cred = new ChgRecordExecutorDto();
        cred.setOperation(operateType.toString());
        cred.setBillId(dispbackBill.getString("id"));
        cred.setBillNo(dispbackBill.getString("billno"));
        cred.setAppId("ham"); // 服务应用
        cred.setResultCallBackQueue("ham_dispbackNotice_result_queue");
        cred.setBillSource("ham_dispback");
        // bsed is enddate in epoch milliseconds, or 0 when it is missing. This is the end date
        // itself, not the following day that buildPersonChangBizInfo uses.
        cred.setBsed(getDispbackTimestamp(dispbackBill));
        String actionId=dispbackBill.getString("affaction.id");
        // When affaction.id comes back blank (null, empty or whitespace, as StringUtils.isBlank
        // judges it), the action id is read from the affaction field directly; otherwise the
        // nested id is used.
        if (StringUtils.isBlank(actionId)){
            cred.setActionId(dispbackBill.getString("affaction"));
        }else {
            cred.setActionId(actionId);
        }
        // These ids are read as strings from the linked ermanfile record, which must be present on
        // the bill.
        cred.setPersonId(dispbackBill.getDynamicObject("ermanfile").getString("person_id"));
        cred.setEmployeeId(dispbackBill.getDynamicObject("ermanfile").getString("employee_id"));
        cred.setManagingScopeId(dispbackBill.getDynamicObject("ermanfile").getString("cmpemp_id"));
        cred.setDepEmpId(dispbackBill.getDynamicObject("ermanfile").getString("depemp_id"));
        // A new publisher is opened for this call and closed in finally, whether or not publish
        // succeeds.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_chgrecord_queue");
        LOGGER.info("Dispback sendPersonChangeMsg, the message info is : [{}]", JSONObject.toJSONString(cred));
        try {
            pub.publish(JSONObject.toJSONString(cred));
        } finally {
            pub.close();
        }
    }

    public static void sendAckPersonChangeEffectMsg(DynamicObject dispbackBill, Integer operateType) {
        Map<String, Object> paramMap = new HashMap<>();
        // The payload has two keys: operatetype, with the raw Integer, and billdata, with the
        // PerChgParam serialised as nested JSON.
        paramMap.put("operatetype", operateType);
        paramMap.put("billdata", buildPersonChangParam(dispbackBill));
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_perchg_queue");
        try {
            LOGGER.info("Dispback sendAckPersonChangeEffectMsg, the message info is : [{}]", JSONObject.toJSONString(paramMap));
            pub.publish(JSONObject.toJSONString(paramMap));
        } finally {
            pub.close();
        }
    }

    private static PerChgParam buildPersonChangParam(DynamicObject dispbackBill) {
        PerChgParam perchgParam = new PerChgParam();
        perchgParam.setAppId("ham");
        perchgParam.setUserId(0L);
        perchgParam.setResultCallBackQueue("ham_dispbackAck_result_queue");
        // The list holds one business-info entry, for this single dispback bill.
        perchgParam.setBizInfoList(Collections.singletonList(buildPersonChangBizInfo(dispbackBill)));
        return perchgParam;
    }

    private static PerChgBizInfo buildPersonChangBizInfo(DynamicObject dispbackBill) {
        PerChgBizInfo perchg = new PerChgBizInfo();
        Long actionId=dispbackBill.getLong("affaction.id");
        // This is the same fallback as in the notice, applied to longs. A zero from affaction.id
        // makes the code read the affaction field itself as the action id.
        if (actionId.longValue()==0){
            perchg.setActionId(dispbackBill.getLong("affaction"));
        }else {
            perchg.setActionId(actionId);
        }
        perchg.setBillId(dispbackBill.getLong("id"));
        perchg.setBillNo(dispbackBill.getString("billno"));
        perchg.setBillSource("ham_dispback");
        perchg.setOldPersonId(dispbackBill.getDynamicObject("ermanfile").getLong("person_id"));
        perchg.setOldComempId(dispbackBill.getDynamicObject("ermanfile").getLong("cmpemp_id"));
        perchg.setOldDepempId(dispbackBill.getDynamicObject("ermanfile").getLong("depemp_id"));
        perchg.setOldEmployeeId(dispbackBill.getDynamicObject("ermanfile").getLong("employee_id"));
        perchg.setOldErfileId(dispbackBill.getDynamicObject("ermanfile").getLong("id"));
        Date dispEnddate= dispbackBill.getDate("enddate");
        // The change takes effect one day after the end date. For example, an enddate of the 10th
        // gives a bsed of the 11th.
        Date bsedDate= HRDateTimeUtils.addDay(dispEnddate,1L);
        perchg.setBsed(bsedDate);
        LOGGER.info("Dispback buildPersonChangBizInfo enddate is : [{}]", dispbackBill.getDate("enddate").toString());
        Map<String, List<Long>> dataRowMap = new HashMap<>();
        // dataRow always lists the dispback bill under ham_dispback. A base-location row is added
        // below only when one is found.
        dataRowMap.put("ham_dispback", Collections.singletonList(dispbackBill.getLong("id")));

        // The base location comes from the same dispatch helper, keyed by the bill's ermanfile_id
        // field.
        Long baseLocationId = PersonChangeHelper.getDispatchBaseLocationId(dispbackBill.getLong(ERMANFILEID));
        if (!ObjectUtils.isEmpty(baseLocationId)) {
            LOGGER.info("Dispback baseLocationId is : [{}]", baseLocationId);
            dataRowMap.put("hrpi_baselocation", Collections.singletonList(baseLocationId));
        }
        perchg.setDataRow(dataRowMap);
        return perchg;
    }

    /**
     * 获取结束日期的时间戳；
     */
    private static long getDispbackTimestamp(DynamicObject dispbackBill) {
        // A bill with an enddate returns its getTime() in milliseconds. A null bill or a null
        // enddate returns 0.
        if (!ObjectUtils.isEmpty(dispbackBill) && dispbackBill.getDate("enddate") != null) {
            return dispbackBill.getDate("enddate").getTime();
        }
        return 0L;
    }
}
