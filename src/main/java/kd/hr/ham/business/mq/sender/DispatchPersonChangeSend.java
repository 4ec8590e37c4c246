/*
 * Publishes person-change messages for a dispatch bill to two HR queues. sendNoticePersonChangeMsg
 * copies the bill and its linked ermanfile record into a ChgRecordExecutorDto and sends it as JSON
 * to the change-record queue. sendAckPersonChangeEffectMsg sends a PerChgParam, built by the two
 * private builders, together with the operation type to the person-change queue. Both paths take
 * their effective date from startdate, and each path names its own ham callback queue for results.
 */
package kd.hr.ham.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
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
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

public class DispatchPersonChangeSend {
    private static final Log LOGGER = LogFactory.getLog(DispatchPersonChangeSend.class);
    /**
     * Field of the bill that holds the id of its linked ermanfile record; buildPersonChangBizInfo
     * uses it to look up the base location.
     */
    private static final String ERMANFILEID = "ermanfile_id";

    public static void sendNoticePersonChangeMsg(DynamicObject dispatchBill, Integer operateType) {
        ChgRecordExecutorDto cred = new ChgRecordExecutorDto();
        // operateType is converted with toString, so a null value throws here, before any
        // publisher is opened.
        cred.setOperation(operateType.toString());
        cred.setBillId(dispatchBill.getString("id"));
        cred.setBillNo(dispatchBill.getString("billno"));
        cred.setAppId("ham"); // 服务应用
        cred.setResultCallBackQueue("ham_dispatchNotice_result_queue");
        cred.setBillSource("ham_dispatch");
        // Effective date as epoch milliseconds of startdate, or 0 when the bill or its startdate
        // is missing.
        cred.setBsed(getDispatchTimestamp(dispatchBill));
        cred.setActionId(dispatchBill.getString("affaction.id"));
        // The notice carries the ermanfile ids as strings, each read from the linked ermanfile
        // record, so that record must be present for these calls to return.
        cred.setPersonId(dispatchBill.getDynamicObject("ermanfile").getString("person_id"));
        cred.setEmployeeId(dispatchBill.getDynamicObject("ermanfile").getString("employee_id"));
        cred.setManagingScopeId(dispatchBill.getDynamicObject("ermanfile").getString("cmpemp_id"));
        cred.setDepEmpId(dispatchBill.getDynamicObject("ermanfile").getString("depemp_id"));
        // A new publisher is opened on each call. The finally block closes it even when publish
        // throws, so the exception still reaches the caller and the publisher is released.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_chgrecord_queue");
        LOGGER.info("Dispatch sendPersonChangeMsg, the message info is : [{}]", JSONObject.toJSONString(cred));
        try {
            pub.publish(JSONObject.toJSONString(cred));
        } finally {
            pub.close();
        }
    }

    public static void sendAckPersonChangeEffectMsg(DynamicObject dispatchBill, Integer operateType) {
        Map<String, Object> paramMap = new HashMap<>();
        // The receiver gets a map with two keys: operatetype holds the raw Integer, and billdata
        // holds the PerChgParam, serialised by fastjson as nested JSON.
        paramMap.put("operatetype", operateType);
        paramMap.put("billdata", buildPersonChangParam(dispatchBill));
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_perchg_queue");
        try {
            LOGGER.info("Dispatch sendAckPersonChangeEffectMsg, the message info is : [{}]", JSONObject.toJSONString(paramMap));
            pub.publish(JSONObject.toJSONString(paramMap));
        } finally {
            pub.close();
        }
    }

    private static PerChgParam buildPersonChangParam(DynamicObject dispatchBill) {
        PerChgParam perchgParam = new PerChgParam();
        perchgParam.setAppId("ham");
        perchgParam.setUserId(0L);
        perchgParam.setResultCallBackQueue("ham_dispatchAck_result_queue");
        // Each message carries exactly one business-info entry, built from the single bill passed
        // in.
        perchgParam.setBizInfoList(Collections.singletonList(buildPersonChangBizInfo(dispatchBill)));
        return perchgParam;
    }

    private static PerChgBizInfo buildPersonChangBizInfo(DynamicObject dispatchBill) {
        PerChgBizInfo perchg = new PerChgBizInfo();
        perchg.setActionId(dispatchBill.getLong("affaction.id"));
        perchg.setBillId(dispatchBill.getLong("id"));
        perchg.setBillNo(dispatchBill.getString("billno"));
        perchg.setBillSource("ham_dispatch");
        // Unlike the notice, these ids are read as longs, and the ermanfile record's own id is
        // included as well.
        perchg.setOldPersonId(dispatchBill.getDynamicObject("ermanfile").getLong("person_id"));
        perchg.setOldComempId(dispatchBill.getDynamicObject("ermanfile").getLong("cmpemp_id"));
        perchg.setOldDepempId(dispatchBill.getDynamicObject("ermanfile").getLong("depemp_id"));
        perchg.setOldEmployeeId(dispatchBill.getDynamicObject("ermanfile").getLong("employee_id"));
        perchg.setOldErfileId(dispatchBill.getDynamicObject("ermanfile").getLong("id"));
        // The Date object is set directly here, while the notice message sends startdate converted
        // to milliseconds.
        perchg.setBsed(dispatchBill.getDate("startdate"));
        // dataRow maps an entity name to the row ids that take part in the change. It always holds
        // the dispatch bill itself, and it also holds the base-location row when one is found.
        Map<String, List<Long>> dataRowMap = new HashMap<>();
        dataRowMap.put("ham_dispatch", Collections.singletonList(dispatchBill.getLong("id")));

        Long baseLocationId = PersonChangeHelper.getDispatchBaseLocationId(dispatchBill.getLong(ERMANFILEID));
        // The hrpi_baselocation entry is added only when ObjectUtils.isEmpty reports the helper's
        // id as not empty; otherwise the map keeps only the ham_dispatch key.
        if (!ObjectUtils.isEmpty(baseLocationId)) {
            LOGGER.info("Dispatch baseLocationId is : [{}]", baseLocationId);
            dataRowMap.put("hrpi_baselocation", Collections.singletonList(baseLocationId));
        }
        perchg.setDataRow(dataRowMap);
        return perchg;
    }

    /**
     * 获取生效日期的时间戳；
     */
    private static long getDispatchTimestamp(DynamicObject dispatchBill) {
        // A bill with a startdate returns that date's getTime() in milliseconds. A null bill or a
        // null startdate returns 0 instead of throwing.
        if (!ObjectUtils.isEmpty(dispatchBill) && dispatchBill.getDate("startdate") != null) {
            return dispatchBill.getDate("startdate").getTime();
        }
        return 0L;
    }
}
