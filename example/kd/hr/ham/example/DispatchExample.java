/*
 * Walks one outbound dispatch bill and then its dispatch-back bill through the module's services,
 * in the order the platform's pages, operations and message consumers would call them, and prints
 * each step's result to standard output. Bills are reloaded through the bill services after each
 * call that changes them, so the printed fields come from storage. The dispatch record is looked
 * up by the employment file id that was passed to the effect-success callback. It then feeds the
 * back bill, and its current version is printed once the back has taken effect. The run ends by
 * listing the messages published to two person-change queues.
 */
package kd.hr.ham.example;

import static kd.hr.ham.example.DispatchExampleData.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.hr.ham.business.domain.repository.DispatchRepository;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;

/**
 * 示例：按一张外派单的生命周期，像平台的页面、操作与消息消费者那样调用本模块的服务，打印每一步的结果
 */
public class DispatchExample {

    /**
     * The numbers in the printed labels follow the call order. Steps 3 to 7 read states that
     * earlier steps stored, so moving a call changes what is printed.
     */
    public static void main(String[] args) {
        // 只看示例的输出与服务的告警、错误日志
        Logger.getLogger("").setLevel(Level.WARNING);
        // Runs before the first service lookup and before any query by BILL_OUT_FIRST or the other
        // imported constants.
        DispatchExampleData.fill();
        // Both services are resolved through ServiceFactory, so any later getInstance call in this
        // method returns the same cached object.
        IDispatchBillService billService = IDispatchBillService.getInstance();
        IDispatchPersonChangeService changeService = IDispatchPersonChangeService.getInstance();

        DynamicObject outFirst = billService.queryOneDispatch(BILL_OUT_FIRST);
        DynamicObject inFirst = billService.queryOneDispatch(BILL_IN_FIRST);
        // Validates without submitting, with opKey "submit", addNew false and isFromPage true. The
        // outbound bill is checked against the outbound page type and the inbound bill against the
        // inbound page type. Only the message lists, the map values, are printed.
        print("1. 派出页面提交前校验 WP-0001", billService.batchSubmitValidate(new DynamicObject[]{outFirst},
                DispatchPageTypeEnum.DISPATCH_OUT, "submit", false, true).values());
        print("1. 派入页面提交前校验 WP-0002", billService.batchSubmitValidate(new DynamicObject[]{inFirst},
                DispatchPageTypeEnum.DISPATCH_IN, "submit", false, true).values());

        // Only the outbound bill is submitted; the inbound bill takes part in the validation above
        // and nowhere else.
        billService.batchCommitDispatchApply(new DynamicObject[]{outFirst});
        // Reloaded so the printed statuses come from the stored bill and not from the array
        // element handed to the commit.
        outFirst = billService.queryOneDispatch(BILL_OUT_FIRST);
        print("2. 提交 WP-0001", status(outFirst, "billstatus", "outstatus", "instatus", "dispatchstatus", "submitnoticstatus"));

        // Plays the person-change engine's notice-success callback for the submitted bill. Only
        // after that is the effect request sent, for a freshly loaded copy.
        changeService.excutePersonChangeNoticeSuccess(BILL_OUT_FIRST, "1");
        changeService.excutePersonChangeEffect(new DynamicObject[]{billService.queryOneDispatch(BILL_OUT_FIRST)},
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        print("3. 人员异动通知成功、发送生效消息", status(billService.queryOneDispatch(BILL_OUT_FIRST),
                "submitnoticstatus", "effectstatus"));

        // 人员异动引擎生效：新建外派任职的雇佣档案，回调生效成功
        DynamicObject dispatchFile = row("hspm_ermanfile", 3511L, "person", ZHANG, "employee", ZHANG_EMPLOYEE,
                "depemp", ZHANG_DEPEMP, "name", "张三", "number", "P3001-1", "iscurrentversion", true);
        // The callback receives only the new file's id, 3511 here. The row built above is used
        // only for this id and for the record lookup below.
        changeService.excutePersonChangeEffectSuccess(BILL_OUT_FIRST, dispatchFile.getLong("id"));
        outFirst = billService.queryOneDispatch(BILL_OUT_FIRST);
        print("4. 生效成功，外派单", status(outFirst, "effectstatus", "dispatchstatus", "auditstatus", "deptin.name",
                "positionin.name"));
        // The record is found by the same file id, which ties it to the employment file the effect
        // produced.
        DynamicObject record = DispatchRecordService.getInstance().queryOneDispatchRecord(dispatchFile.getLong("id"));
        print("4. 外派档案", status(record, "dispstatus", "startdate", "deptin.name", "positionin.name", "dispatch"));

        // Header parameters are built from the reloaded bill under the outbound page form id.
        print("5. 单据头", IShowPageByBillService.getInstance().buildBillHeadParams(outFirst, "ham_dispatchout"));

        // 派返：按外派档案与主任职雇佣档案生成派返单
        DynamicObject back = DispatchBackRepository.getInstance().generateEmptyDynamicObject();
        // The new back bill is tied to this dispatch through the record and the record's
        // employment file. Its notice and effect statuses start at "0".
        back.set("billno", "PF-0001");
        back.set("backstatus", "A");
        back.set("ermanfile", record.get("ermanfile"));
        back.set("dispatchrecord", record);
        back.set("affaction", ACTION_BACK);
        back.set("enddate", date(200));
        back.set("effectstatus", "0");
        back.set("submitnoticstatus", "0");
        back.set("stopnoticstatus", "0");
        IDispatchBackBillService backService = IDispatchBackBillService.getInstance();
        // Each entry of the returned maps is copied onto the bill with set, so the keys must be
        // field names of the back bill. The back-area map, built from ZHANG_FILE's card fields, is
        // applied second and overwrites any key both maps share.
        backService.buildRecordAreaParam(record).forEach(back::set);
        backService.buildBackAreaParam(IPersonAboutService.getInstance().getCardFields(ZHANG_FILE)).forEach(back::set);
        // Saved before validation so that the later steps can reload the bill by its id.
        DispatchBackRepository.getInstance().saveOne(back);
        // One bill is passed, and only the first context's validate result is printed.
        print("6. 派返单提交前校验", IDispatchBackValidatorService.getInstance().batchSubmitValidate(
                Collections.singletonList(back), "ham_dispback").get(0).getValidatorContext().getValidateResult());

        IDispabackPersonChangeService backChange = IDispabackPersonChangeService.getInstance();
        // The back bill runs notice, effect and effect-success in that order, like the outbound
        // bill. The effect step receives a reloaded copy so it works on what the notice step
        // stored.
        backChange.excutePersonChangeNotice(new DynamicObject[]{back}, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        backChange.excutePersonChangeEffect(new DynamicObject[]{backService.queryOneDispatchBack(back.getLong("id"))},
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
        // The back's effect callback passes ZHANG_FILE, the primary employment file, rather than
        // the dispatch file 3511.
        backChange.excutePersonChangeEffectSuccess(back.getLong("id"), ZHANG_FILE);
        print("7. 派返生效成功，派返单", status(backService.queryOneDispatchBack(back.getLong("id")), "backstatus", "effectstatus"));
        // The record's id is used as the boid, so this prints the record's current version after
        // the back has taken effect.
        print("7. 外派档案", status(DispatchRecordRepository.getInstance().queryCurrentOneByRecord(record.getLong("id")),
                "dispstatus", "termsource", "enddate"));

        // Prints every message published to each of the two queues, one line per message, the
        // first queue's messages before the second's.
        for (String queue : Arrays.asList("hpfs_chgrecord_queue", "hpfs_perchg_queue")) {
            MQFactory.getPublished(queue).forEach(message -> print("8. 消息 " + queue, message));
        }
    }

    /**
     * Collects the requested values in argument order. A null object yields a map with every key
     * set to null instead of failing, so a lookup that found nothing still prints.
     */
    private static Map<String, Object> status(DynamicObject dy, String... keys) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : keys) {
            values.put(key, dy == null ? null : dy.get(key));
        }
        return values;
    }

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }

}
