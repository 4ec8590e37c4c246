/*
 * Supplies person data for dispatch bills in three forms. It builds overlap-check parameters from
 * a bill's card fields, with the field names chosen by a configuration type. It finds an
 * employee's current primary employment file. It gathers a map of card field values from the
 * employment file, its position relation, the employee, and the base work location. All
 * employment-file reads share one static helper.
 */
package kd.hr.ham.business.domain.service.impl.common;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.util.PersonChangeHelper;
import kd.hr.ham.common.dispatch.bean.PosPatternConfig;
import kd.hr.ham.common.dispatch.bean.PosPatternConfigBean;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 人员相关信息服务实现
 */
public class PersonAboutServiceImpl implements IPersonAboutService {

    /**
     * A single helper for hspm_ermanfile, shared by every instance.
     */
    private static final HRBaseServiceHelper ERMANFILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * 按单据卡片字段构建异动重叠校验参数
     * type: "2" 计划派入字段，"3" 实际派入字段
     */
    @Override
    public CrossValidateParamDto getCrossValidateParamByCardFields(DynamicObject bill, String type) {
        // The type must be a key of PosPatternConfig.CONFIG. For any other type, config is null
        // and the next line throws a NullPointerException.
        PosPatternConfigBean config = PosPatternConfig.CONFIG.get(type);
        CrossValidateParamDto dto = new CrossValidateParamDto();
        dto.setPosType(bill.getString(config.getPatternKey()));
        // For a configured key k, the id is read from k_id and the business id from k.boid. The
        // same pattern applies to the standard position, job and department keys.
        dto.setPositionId(bill.getLong(config.getPosKey() + "_id"));
        dto.setPositionBoId(bill.getLong(config.getPosKey() + ".boid"));
        dto.setStdpositionId(bill.getLong(config.getStdPosKey() + "_id"));
        dto.setStdpositionBoId(bill.getLong(config.getStdPosKey() + ".boid"));
        dto.setJobId(bill.getLong(config.getJobKey() + "_id"));
        dto.setJobBoId(bill.getLong(config.getJobKey() + ".boid"));
        dto.setDeptinId(bill.getLong(config.getDeptKey() + "_id"));
        // The depemp id is read through the employment-file reference on the bill and stored as a
        // string.
        dto.setDepEmpId(String.valueOf(bill.getLong("ermanfile.depemp.id")));
        dto.setPersonName(bill.getString("person.name"));
        dto.setBillId(bill.getLong("id"));
        return dto;
    }

    /** 员工当前的主任职雇佣档案 */
    @Override
    public DynamicObject getPrimaryErManFile(long employeeId) {
        // All three conditions must hold: this employee, the current version, and a primary
        // position relation.
        QFilter filter = new QFilter("employee", "=", employeeId)
                .and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("empposrel.isprimary", "=", "1"));
        return ERMANFILE_HELPER.loadDynamicObject(filter);
    }

    /** 雇佣档案的卡片字段（派返区域取值来源） */
    @Override
    public Map<String, Object> getCardFields(long erManFileId) {
        // A missing employment file returns this empty map, never null.
        Map<String, Object> cardFields = Maps.newHashMapWithExpectedSize(16);
        DynamicObject erManFile = ERMANFILE_HELPER.queryOne(erManFileId);
        if (erManFile == null) {
            return cardFields;
        }
        cardFields.put("person_id", erManFile.get("person_id"));
        cardFields.put("org_id", erManFile.get("org_id"));
        cardFields.put("affiliateadminorg_id", erManFile.get("affiliateadminorg_id"));
        cardFields.put("empgroup_id", erManFile.get("empgroup_id"));
        // The value read from hbsscmpemp_id is stored under the key managingscope_id.
        cardFields.put("managingscope_id", erManFile.get("hbsscmpemp_id"));

        // 任职经历
        DynamicObject empPosRel = new HRBaseServiceHelper("hrpi_empposorgrel").queryOne(erManFile.get("empposrel_id"));
        // Without a position relation its six keys are absent from the map, not present with null
        // values.
        if (empPosRel != null) {
            cardFields.put("company_id", empPosRel.get("company_id"));
            cardFields.put("adminorg_id", empPosRel.get("adminorg_id"));
            cardFields.put("position_id", empPosRel.get("position_id"));
            cardFields.put("stdposition_id", empPosRel.get("stdposition_id"));
            cardFields.put("job_id", empPosRel.get("job_id"));
            cardFields.put("apositiontype", empPosRel.get("apositiontype"));
        }

        // 劳动关系状态
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").queryOne(erManFile.get("employee_id"));
        if (employee != null) {
            cardFields.put("laborrelstatus_id", employee.get("laborrelstatus_id"));
        }

        // 常驻工作地所在国家
        DynamicObject baseLocation = PersonChangeHelper.getCurrentBaseLocation(erManFile.getLong("employee_id"));
        if (baseLocation != null) {
            DynamicObject workPlace = new HRBaseServiceHelper("hbss_workplace").queryOne(baseLocation.get("location_id"));
            cardFields.put("location_country_id", workPlace == null ? null : workPlace.get("country_id"));
        }
        return cardFields;
    }
}
