/*
 * Turns bills into person-change data for the new change flow, with subclasses filling in the
 * steps. saveHPFSEffectMessage fixes the order. For each bill it runs the subclass hooks
 * setPreProperty and setBillProperty, fills the before-change employment entry from the employment
 * file, and builds one PerChgBizInfoNew. After the loop it runs the three batch hooks once: custom
 * person parameters, saving the bills, and saving person data. isNewChgAction is a standalone
 * switch read from a JVM system property.
 */
package kd.hr.ham.business.domain.service.handler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;

/**
 * @Description 单据转人员异动（新异动流程）处理器模板：设置单据的异动模板字段，构造异动信息并保存人员数据
 */
public abstract class HPFSTemplatePropertyHandler {

    private static final Log LOG = LogFactory.getLog(HPFSTemplatePropertyHandler.class);

    private static final String BEFORE_DEPEMP_ENTRY = "entry_b_depemp";

    /**
     * 是否走新的人员异动流程
     * @param key 配置项
     */
    public static boolean isNewChgAction(String key) {
        // parseBoolean gives true only for the text "true" in any letter case. An unset property
        // reads as null and so gives false.
        return Boolean.parseBoolean(System.getProperty(key));
    }

    /**
     * 单据生效：设置模板字段，构造人员异动信息，保存单据及人员数据
     * @param bills 单据
     */
    public void saveHPFSEffectMessage(DynamicObject[] bills) {
        // The list is filled in bill order, so element i always comes from bills[i]. The batch
        // hooks receive both the list and the array.
        List<PerChgBizInfoNew> perChgBizInfoNews = Lists.newArrayListWithExpectedSize(bills.length);
        for (DynamicObject bill : bills) {
            // setPreProperty runs before setBeforeDepEmpEntry because the employment file it sets,
            // per its own comment, is what setBeforeDepEmpEntry loads through b_ermanfile.
            setPreProperty(bill);
            setBillProperty(bill);
            setBeforeDepEmpEntry(bill);
            LOG.info("saveHPFSEffectMessage billId:{}, effectDate:{}", bill.getLong("id"), getEffectDate(bill));
            // The change info is built only after all setters have run, so it sees the filled
            // template fields and the before-change entry.
            perChgBizInfoNews.add(PerChgNewBillUtils.buildPerChgBizInfoNew(bill));
        }
        // Bills are saved before person data is saved. The last hook, per its comment, writes the
        // effect result back onto those bills.
        buildCustomPersonParams(perChgBizInfoNews, bills);
        saveEntryFields(bills);
        saveBatchPersonAttach(perChgBizInfoNews);
    }

    /** 设置异动前的模板字段（雇佣档案、生效日期、变动类型） */
    public abstract void setPreProperty(DynamicObject dy);

    /** 设置单据的异动前后信息 */
    public abstract void setBillProperty(DynamicObject dy);

    /** 组装自定义的人员保存参数 */
    public abstract void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills);

    /** 保存单据 */
    public abstract void saveEntryFields(DynamicObject[] dys);

    /** 保存人员数据并回写单据生效结果 */
    public abstract void saveBatchPersonAttach(List<PerChgBizInfoNew> perChgBizInfoNews);

    /** 异动生效日期 */
    public Date getEffectDate(DynamicObject dy) {
        // This value is only logged here. Subclasses may override it to read another field.
        return dy.getDate("b_effectivedate");
    }

    /**
     * 按单据的雇佣档案及其任职经历填写异动前任职分录
     * @param bill 单据
     */
    public void setBeforeDepEmpEntry(DynamicObject bill) {
        // If the employment file is not found, the method logs and returns, leaving the entry
        // untouched.
        DynamicObject ermanfile = new HRBaseServiceHelper("hspm_ermanfile").queryOne(bill.getLong("b_ermanfile"));
        if (ermanfile == null) {
            LOG.warn("setBeforeDepEmpEntry ermanfile not found, billId:{}", bill.getLong("id"));
            return;
        }
        long depEmpId = ermanfile.getLong("depemp");
        DynamicObjectCollection entryDys = bill.getDynamicObjectCollection(BEFORE_DEPEMP_ENTRY);
        // An existing row is reused when its b_d_tid equals the file's depemp, otherwise a new row
        // is added. Repeated calls therefore update one row. For example, with depemp 100 and a
        // row already holding 100, that row is rewritten.
        DynamicObject entryDy = entryDys.stream().filter(entry -> entry.getLong("b_d_tid") == depEmpId)
                .findFirst().orElseGet(entryDys::addNew);
        entryDy.set("b_d_tid", depEmpId);
        // Only the fields mapped for this entry are copied. Values come first from the employment
        // file.
        List<String> fields = PerChgNewBillUtils.getEntryAndFieldMap(bill, Collections.singletonList(BEFORE_DEPEMP_ENTRY))
                .get(BEFORE_DEPEMP_ENTRY);
        PerChgNewBillUtils.getDepEmpFieldAndValue(fields, ermanfile).forEach(entryDy::set);
        // 任职经历的组织、岗位、职位
        DynamicObject empPosRel = new HRBaseServiceHelper("hrpi_empposorgrel").queryOne(ermanfile.getLong("empposrel"));
        if (empPosRel != null) {
            PerChgNewBillUtils.getDepEmpFieldAndValue(fields, empPosRel).forEach(entryDy::set);
        }
    }
}
