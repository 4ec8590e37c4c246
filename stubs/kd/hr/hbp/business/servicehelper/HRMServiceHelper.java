// Stand-in for the neighbour HR apps' microservice calls (hrpi, hbpm, hrcs, hpfs): each call answered from its arguments and the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Answers each call from a fixed table of service and method names, reading and writing the shared
 * in-memory ORM store. Any other name throws UnsupportedOperationException, where the platform
 * would route the call to the named app's service.
 */
@SuppressWarnings("unchecked")
public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        // appId takes no part in choosing the answer; it appears only in the exception text.
        switch (serviceName + "." + methodName) {
            case "IHRPIPersonGenericService.saveBatch":
                return saveBatch((Map<String, Object>) args[0]);
            case "IHRPIPersonGenericService.deleteBatch":
                return deleteBatch((Map<String, Object>) args[0]);
            case "IHRPIWorkRoleService.getDirectSuperiorByDepempId":
                return directSuperiorByDepemp((List<Long>) args[0]);
            case "IHRPIWorkRoleService.getSuperiorByRule":
                return superiorByRule((List<Map<String, Object>>) args[0]);
            case "IHRPIChargeService.queryChargeWithParentByOrgId":
                return chargeWithParent((List<Long>) args[0]);
            case "IHRPIChargeService.getMainChargeInfoByOrg":
                return mainCharge((List<Long>) args[0]);
            case "IHRPIDepempService.getErManFile":
                // Only the filter in args[2] is used; the first two arguments are ignored.
                return ORM.create().query("hspm_ermanfile", (QFilter) args[2]).toArray(new DynamicObject[0]);
            case "IHRPIEmployeeService.getEmployee":
                return employee(toLong(args[0]));
            case "IHBPMPositionService.addDarkPosition":
                return addDarkPosition((List<Map<String, Object>>) args[0], false);
            case "IHBPMPositionService.addDarkPositionByJob":
                return addDarkPosition((List<Map<String, Object>>) args[0], true);
            case "IHRCSHrBuService.getHrBuByBusinessType":
                return hrBu((Map<Long, Set<Long>>) args[0], toLong(args[1]));
            case "IHPFSPersonChangeService.crossValidate":
                return crossValidate(Collections.singletonList((Map<String, Object>) args[0]), false);
            case "IHPFSPersonChangeService.crossValidateBatch":
                return crossValidate((List<Map<String, Object>>) args[0], true);
            case "IHPFSPersonChangeService.queryParttimePositionInfoById":
                return parttimePosition(toLong(args[0]));
            case "IHPFSPersonChangeService.queryTransferPositionInfoById":
                return transferPosition(toLong(args[0]));
            case "IHPFSChgRecordService.getChgDetailByRecordId":
                return chgDetail(toLong(args[0]));
            default:
                throw new UnsupportedOperationException(appId + " " + serviceName + "." + methodName);
        }
    }

    /**
     * cloudId is not used; the call goes through the same fixed table as invokeHRMPService.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return invokeHRMPService(appId, serviceName, methodName, args);
    }

    /** 保存人员数据：每个 hisDyns 集合的行存入其实体，失效（businessstatus 2）的行不再是当前版本，其他行是当前版本 */
    private static Map<String, Object> saveBatch(Map<String, Object> personParams) {
        List<Map<String, Object>> data = personParams == null ? null : (List<Map<String, Object>>) personParams.get("data");
        int saved = 0;
        for (Map<String, Object> one : data == null ? Collections.<Map<String, Object>>emptyList() : data) {
            Object dyns = one.get("hisDyns");
            if (dyns instanceof DynamicObjectCollection) {
                String entity = ((DynamicObjectCollection) dyns).getDynamicObjectType().getExtendName();
                for (DynamicObject row : (DynamicObjectCollection) dyns) {
                    row.set("iscurrentversion", !"2".equals(row.getString("businessstatus")));
                    ORM.create().save(entity, row);
                    saved++;
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", saved > 0);
        result.put("errInfos", saved > 0 ? new ArrayList<>() : Collections.singletonList("no person data to save"));
        return result;
    }

    /** 删除人员数据：库不做物理删除，行置为非当前版本 */
    private static Map<String, Object> deleteBatch(Map<String, Object> personParams) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) personParams.get("data");
        for (Map<String, Object> one : data == null ? Collections.<Map<String, Object>>emptyList() : data) {
            String entity = (String) one.get("entityNumber");
            for (DynamicObject row : ORM.create().query(entity, new QFilter("id", "in", one.get("ids")))) {
                row.set("iscurrentversion", Boolean.FALSE);
                ORM.create().save(entity, row);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }

    /** 按任职人员取直接上级：其当前任职岗位的上级岗位任职人 */
    private static Map<Long, List<Map<String, Object>>> directSuperiorByDepemp(List<Long> depEmpIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Long depEmpId : depEmpIds) {
            List<DynamicObject> rels = ORM.create().query("hrpi_empposorgrel",
                    new QFilter("depemp", "=", depEmpId), new QFilter("iscurrentversion", "=", "1"));
            result.put(depEmpId, rels.isEmpty() ? new ArrayList<>()
                    : superiors(rels.get(0).getLong("position"), rels.get(0).getLong("adminorg")));
        }
        return result;
    }

    /** 按规则取上级：参数 person/adminorg/position，结果按 person 分组 */
    private static Map<Long, List<Map<String, Object>>> superiorByRule(List<Map<String, Object>> params) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long position = toLong(param.get("position"));
            Long org = toLong(param.get("adminorg"));
            result.put(toLong(param.get("person")), superiors(position == null ? 0L : position, org == null ? 0L : org));
        }
        return result;
    }

    private static List<Map<String, Object>> superiors(long positionId, long orgId) {
        if (positionId == 0L) {
            return chargers(orgId, false);
        }
        DynamicObject position = one("hbpm_positionhr", positionId);
        long parent = position == null ? 0L : position.getLong("parent");
        List<Map<String, Object>> persons = new ArrayList<>();
        if (parent == 0L) {
            return persons;
        }
        for (DynamicObject rel : ORM.create().query("hrpi_empposorgrel", new QFilter("position", "=", parent),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("isprimary", "=", "1"))) {
            persons.add(personMap(personOf(rel)));
        }
        return persons;
    }

    /** 组织负责人，组织没有时逐级取上级组织的 */
    private static Map<Long, List<Map<String, Object>>> chargeWithParent(List<Long> orgIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Map<String, Object>> persons = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            long org = orgId;
            while (org != 0L && seen.add(org) && persons.isEmpty()) {
                persons = chargers(org, false);
                DynamicObject orgRow = one("haos_adminorghr", org);
                org = orgRow == null ? 0L : orgRow.getLong("parentorg");
            }
            result.put(orgId, persons);
        }
        return result;
    }

    private static List<Map<String, Object>> mainCharge(List<Long> orgIds) {
        List<Map<String, Object>> persons = new ArrayList<>();
        for (Long orgId : orgIds) {
            persons.addAll(chargers(orgId, true));
        }
        return persons;
    }

    private static List<Map<String, Object>> chargers(long orgId, boolean mainOnly) {
        QFilter filter = new QFilter("adminorg", "=", orgId);
        if (mainOnly) {
            filter.and(new QFilter("ismain", "=", "1"));
        }
        List<Map<String, Object>> persons = new ArrayList<>();
        for (DynamicObject charge : ORM.create().query("haos_charge", filter)) {
            persons.add(personMap(charge.getLong("person")));
        }
        return persons;
    }

    private static Map<String, Object> personMap(long personId) {
        Map<String, Object> map = new HashMap<>();
        map.put("person", personId);
        map.put("person.id", personId);
        return map;
    }

    private static long personOf(DynamicObject rel) {
        if (rel.getLong("person") != 0L) {
            return rel.getLong("person");
        }
        DynamicObject employee = one("hrpi_employee", rel.getLong("employee"));
        return employee == null ? 0L : employee.getLong("person");
    }

    private static Map<String, Object> employee(Long employeeId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject employee = one("hrpi_employee", employeeId);
        if (employee != null) {
            result.put("id", employee.getLong("id"));
            result.put("businessstatus", employee.getString("businessstatus"));
            result.put("laborrelstatus_id", employee.getLong("laborrelstatus_id"));
        }
        return result;
    }

    /** 创建虚拟岗位：按标准岗位，或按岗位族（同时建标准岗位） */
    private static Map<String, Object> addDarkPosition(List<Map<String, Object>> params, boolean byJob) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> param : params) {
            Object org = param.get("org");
            Map<String, Object> created = new HashMap<>();
            DynamicObject stdPosition;
            if (byJob) {
                DynamicObject job = one("hbjm_jobhr", toLong(param.get("job")));
                if (job == null) {
                    return error("job not found: " + param.get("job"));
                }
                stdPosition = newRow("hbpm_stposition", job.get("name"), job.getLong("id"), org, param.get("effect"));
                ORM.create().save("hbpm_stposition", stdPosition);
                created.put("standardposition", stdPosition.getLong("id"));
            } else {
                stdPosition = one("hbpm_stposition", toLong(param.get("standardposition")));
                if (stdPosition == null) {
                    return error("standard position not found: " + param.get("standardposition"));
                }
            }
            DynamicObject position = newRow("hbpm_positionhr", stdPosition.get("name"), stdPosition.get("job"), org, param.get("effect"));
            position.set("stdposition", stdPosition.getLong("id"));
            ORM.create().save("hbpm_positionhr", position);
            created.put("position", position.getLong("id"));
            data.add(created);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", "200");
        result.put("data", data);
        return result;
    }

    private static DynamicObject newRow(String entity, Object name, Object job, Object org, Object effect) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        long id = ORM.create().genLongId(entity);
        row.set("id", id);
        row.set("boid", id);
        row.set("iscurrentversion", Boolean.TRUE);
        row.set("name", name);
        row.set("job", job);
        row.set("adminorg", org);
        row.set("bsed", effect);
        return row;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", "500");
        result.put("ErrMsg", msg);
        return result;
    }

    /** 组织的 HR 业务单元：业务类型取该组织所请求的，未给时取 defaultType */
    private static List<Map<String, Long>> hrBu(Map<Long, Set<Long>> orgId2BusinessType, Long defaultType) {
        List<Map<String, Long>> result = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : orgId2BusinessType.entrySet()) {
            Collection<Long> types = entry.getValue() == null || entry.getValue().isEmpty()
                    ? Collections.singleton(defaultType) : entry.getValue();
            for (DynamicObject orgBu : ORM.create().query("hrcs_orgbu", new QFilter("adminorg", "=", entry.getKey()),
                    new QFilter("businesstype", "in", types))) {
                Map<String, Long> map = new HashMap<>();
                map.put("adminOrgId", entry.getKey());
                map.put("hrBuId", orgBu.getLong("hrbu"));
                result.add(map);
            }
        }
        return result;
    }

    /** 重叠校验：同一任职人员的其他在途（审批中 B、待生效 D）人员异动单 */
    private static Map<String, Object> crossValidate(List<Map<String, Object>> params, boolean batch) {
        Map<String, Object> result = new HashMap<>();
        Map<Long, List<Map<String, Object>>> byDepEmp = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long depEmpId = toLong(param.get("depEmpId"));
            Long billId = toLong(param.get("billId"));
            if (depEmpId == null || billId == null) {
                result.put("success", Boolean.FALSE);
                result.put("message", "depEmpId and billId are required: " + param);
                return result;
            }
            List<Map<String, Object>> bills = new ArrayList<>();
            for (DynamicObject bill : ORM.create().query("hpfs_chgbill", new QFilter("depemp", "=", depEmpId),
                    new QFilter("billstatus", "in", Arrays.asList("B", "D")), new QFilter("id", "!=", billId))) {
                Map<String, Object> map = new HashMap<>();
                map.put("actionId", String.valueOf(bill.getLong("chgaction")));
                map.put("billId", bill.getLong("id"));
                map.put("billNo", bill.getString("billno"));
                bills.add(map);
            }
            byDepEmp.put(depEmpId, bills);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", batch ? byDepEmp : byDepEmp.values().iterator().next());
        return result;
    }

    /** 兼职单的岗位、标准岗位、职位、行政组织 */
    private static Map<String, Object> parttimePosition(Long billId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject bill = one("hpfs_chgbill", billId);
        if (bill != null) {
            result.put("position", ref(bill, "position", "hbpm_positionhr"));
            result.put("stdposition", ref(bill, "stdposition", "hbpm_stposition"));
            result.put("job", ref(bill, "job", "hbjm_jobhr"));
            result.put("adminorg", ref(bill, "adminorg", "haos_adminorghr"));
        }
        return result;
    }

    /** 调动单的调入岗位、标准岗位 id */
    private static Map<String, Object> transferPosition(Long billId) {
        DynamicObject bill = one("hpfs_chgbill", billId);
        if (bill == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("arealityposition", bill.getLong("arealityposition"));
        result.put("arealitystposition", bill.getLong("arealitystposition"));
        return result;
    }

    /** 异动记录明细：{"data": {"data": [entity, chgmode, idafter]}} */
    private static Map<String, Object> chgDetail(Long recordId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject record = one("hpfs_chgrecord", recordId);
        if (record == null) {
            return result;
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> map = new HashMap<>();
            map.put("entity", entry.getString("entity"));
            map.put("chgmode", entry.getString("chgmode"));
            map.put("idafter", entry.getLong("idafter"));
            entries.add(map);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", entries);
        result.put("data", data);
        return result;
    }

    private static DynamicObject ref(DynamicObject row, String key, String entity) {
        Object value = row.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : one(entity, row.getLong(key));
    }

    private static DynamicObject one(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        List<DynamicObject> rows = ORM.create().query(entity, new QFilter("id", "=", id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Long toLong(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
