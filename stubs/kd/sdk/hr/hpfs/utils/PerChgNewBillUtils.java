// Stand-in for the person-change engine's template-bill utility: template entry fields, and the new-flow change info built from a bill's template fields and the store.
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PerChgNewBillUtils {

    /** 模板任职分录的字段（分录字段为 b_d_xxx / a_d_xxx，主表字段为 bb_d_xxx / ba_d_xxx） */
    private static final List<String> DEPEMP_TPL_FIELDS = Arrays.asList("tid", "chgtype", "adminorg", "position",
            "stdposition", "job", "org", "empgroup", "affiliateadminorg", "cmpemp", "enddate", "orgnumbervid", "posstatus");

    /** 新流程写的人员实体，每个都有流水列表 */
    private static final String[] RECORD_ENTITIES = {"hspm_ermanfile", "hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall"};

    /** 分录 -> 分录的模板字段：模板的任职字段加分录行上已有的同前缀字段 */
    public static Map<String, List<String>> getEntryAndFieldMap(DynamicObject bill, List<String> entryKeys) {
        Map<String, List<String>> entryAndFields = new HashMap<>();
        for (String entryKey : entryKeys) {
            String prefix = fieldPrefix(entryKey);
            Set<String> fields = new LinkedHashSet<>();
            DEPEMP_TPL_FIELDS.forEach(field -> fields.add(prefix + field));
            bill.getDynamicObjectCollection(entryKey).forEach(row -> row.getProperties().stream()
                    .filter(property -> property.startsWith(prefix)).forEach(fields::add));
            entryAndFields.put(entryKey, new ArrayList<>(fields));
        }
        return entryAndFields;
    }

    /** 分录字段 -> 来源数据同名属性（去掉前缀）的值，来源没有的属性不取 */
    public static Map<String, Object> getDepEmpFieldAndValue(List<String> fields, DynamicObject source) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            String property = field.substring(field.indexOf('_', 2) + 1);
            if (source.getProperties().contains(property)) {
                values.put(field, source.get(property));
            }
        }
        return values;
    }

    /** 用分录行（tid 与主表相同的行，没有时第一行）的值同步主表模板字段，不同步变动类型 */
    public static void setMainBillTplFieldExcludeChgType(DynamicObject bill, List<String> entryKeys, Collection<String> excludeFields) {
        for (String entryKey : entryKeys) {
            String prefix = fieldPrefix(entryKey);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            DynamicObject row = rows.stream().filter(one -> one.getLong(prefix + "tid") == bill.getLong("b" + prefix + "tid"))
                    .findFirst().orElse(rows.isEmpty() ? null : rows.get(0));
            if (row == null) {
                continue;
            }
            for (String field : row.getProperties()) {
                if (field.startsWith(prefix) && !field.endsWith("chgtype") && (excludeFields == null || !excludeFields.contains(field))) {
                    bill.set("b" + field, row.get(field));
                }
            }
        }
    }

    /**
     * 按单据模板字段构造异动信息：b_ermanfile 的原档案、任职、任职经历按 bb_d_chgtype 处理：失效时截止到 b_effectivedate，
     * 结果档案为人员的主任职雇佣档案；否则各新增一行异动后的数据（复制原数据，取 ba_d_xxx 的值）。人员保存参数带上这些数据
     */
    public static PerChgBizInfoNew buildPerChgBizInfoNew(DynamicObject bill) {
        PerChgBizInfoNew info = new PerChgBizInfoNew();
        info.setDy(bill);
        info.setBillId(bill.getLong("id"));
        info.setChgActionId(bill.getLong("affaction"));
        DynamicObject chgAction = queryOne("hpfs_chgaction", info.getChgActionId());
        info.setChgActionDy(chgAction != null ? chgAction : bill.getDynamicObject("affaction"));
        Map<String, List<ChgRecordEntryDto>> entityRecord = new HashMap<>();
        for (String entityNumber : RECORD_ENTITIES) {
            entityRecord.put(entityNumber, new ArrayList<>());
        }
        info.setEntityRecord(entityRecord);
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> personParams = new HashMap<>();
        personParams.put("data", data);
        info.setPersonParams(personParams);
        info.setDepempList(new ArrayList<>());

        long erManFileId = bill.getLong("b_ermanfile");
        DynamicObject erManFile = queryOne("hspm_ermanfile", erManFileId);
        if (erManFile == null) {
            info.setErrMsg("bill " + info.getBillId() + ": employment file " + erManFileId + " does not exist");
            return info;
        }
        boolean invalidBefore = ChgModeEnum.INVALID.getChgMode().equals(bill.getString("bb_d_chgtype"));
        DynamicObject depEmp = change(info, bill, "hrpi_depemp", queryOne("hrpi_depemp", erManFile.getLong("depemp")), invalidBefore);
        DynamicObject empPosRel = change(info, bill, "hrpi_empposorgrel",
                queryOne("hrpi_empposorgrel", erManFile.getLong("empposrel")), invalidBefore);
        DynamicObject newErManFile = change(info, bill, "hspm_ermanfile", erManFile, invalidBefore);
        if (invalidBefore) {
            // 失效：结果档案为人员当前的主任职雇佣档案
            QFilter primary = new QFilter("employee", "=", erManFile.getLong("employee"))
                    .and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("empposrel.isprimary", "=", "1"));
            DynamicObject[] primaryFiles = RepositoryUtils.queryDynamicObjects("hspm_ermanfile", null, new QFilter[]{primary});
            newErManFile = primaryFiles.length == 0 ? null : primaryFiles[0];
        } else {
            empPosRel.set("depemp", depEmp);
            newErManFile.set("depemp", depEmp);
            newErManFile.set("empposrel", empPosRel);
        }

        for (String entityNumber : RECORD_ENTITIES) {
            DynamicObjectCollection hisDyns = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber), null);
            entityRecord.get(entityNumber).forEach(record -> hisDyns.add(record.getDataDy()));
            if (!hisDyns.isEmpty()) {
                Map<String, Object> entityData = new HashMap<>();
                entityData.put("hisDyns", hisDyns);
                data.add(entityData);
            }
        }
        DepempBean depempBean = new DepempBean();
        depempBean.setaErfileId(newErManFile == null ? null : newErManFile.getLong("id"));
        info.getDepempList().add(depempBean);
        info.setSuccess(true);
        return info;
    }

    /** 失效时原数据截止到生效日期，不新增数据，返回 null；否则新增异动后的数据，返回新数据 */
    private static DynamicObject change(PerChgBizInfoNew info, DynamicObject bill, String entityNumber, DynamicObject old,
                                       boolean invalidOld) {
        Date effectDate = bill.getDate("b_effectivedate");
        if (invalidOld) {
            if (old != null) {
                DynamicObject his = ChgRecordHelper.getHisDyById(info, old, entityNumber);
                his.set("businessstatus", "2");
                his.set("enddate", effectDate);
                ChgRecordHelper.updIdsRecord(entityNumber, old, his, info, ChgModeEnum.INVALID.getChgMode());
            }
            return null;
        }
        DynamicObject newDy = ChgRecordHelper.createDynamicObject(info, entityNumber);
        if (old != null) {
            long newId = newDy.getLong("id");
            HRDynamicObjectUtils.copy(old, newDy);
            newDy.set("id", newId);
            // 异动后的值：主表 ba_d_xxx，只取数据上有的属性
            for (String field : bill.getProperties()) {
                String property = field.startsWith("ba_d_") ? field.substring("ba_d_".length()) : null;
                if (property != null && !"chgtype".equals(property) && bill.get(field) != null
                        && newDy.getProperties().contains(property)) {
                    newDy.set(property, bill.get(field));
                }
            }
        }
        newDy.set("startdate", effectDate);
        newDy.set("businessstatus", "1");
        newDy.set("datastatus", "1");
        newDy.set("iscurrentversion", Boolean.TRUE);
        ChgRecordHelper.addChgIdRecord(entityNumber, info, newDy.getLong("id"), null, newDy);
        return newDy;
    }

    private static DynamicObject queryOne(String entityNumber, long id) {
        DynamicObject[] rows = RepositoryUtils.queryDynamicObjects(entityNumber, null, new QFilter[]{new QFilter("id", "=", id)});
        return rows.length == 0 ? null : rows[0];
    }

    /** entry_b_depemp -> b_d_ */
    private static String fieldPrefix(String entryKey) {
        String[] parts = entryKey.split("_");
        return parts[1] + "_" + parts[2].charAt(0) + "_";
    }
}
