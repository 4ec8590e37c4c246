/*
 * Builds a fixed example data set in the in-memory store for the dispatch tests: organizations and
 * positions in current and non-current versions, change actions, prompt texts, three persons with
 * their employment chains, and two dispatch bills. fill() first empties the store and the
 * published-message list, so every call starts from the same state; both test classes call it
 * before each test. Every row except the two bills is saved through row(), which returns the saved
 * object. version() adds the boid and current-version flags, person() derives all of a person's
 * related ids from the person id, and bill() fills the fields both bills share before fill() sets
 * the ones that differ. Rows referenced later are kept as saved objects and passed in as values,
 * while the tests refer to them by the plain long ids declared here.
 */
package kd.hr.ham.example;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.hr.ham.common.dispatch.constants.AffactionConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 示例数据：平台与周边应用（组织、岗位、人员档案、异动动作、提示语）里已有的数据，以及两张外派申请单
 */
public class DispatchExampleData {

    /**
     * Fixed ids, so tests can compare stored references with plain longs; DEPT_B_OLD (104) and
     * POS_OVERSEAS_OLD (204) are saved as non-current versions whose boid is DEPT_B (103) and
     * POS_OVERSEAS (203).
     */
    public static final long HQ = 101L, DEPT_A = 102L, DEPT_B = 103L, DEPT_B_OLD = 104L;
    public static final long POS_ENGINEER = 201L, POS_MANAGER = 202L, POS_OVERSEAS = 203L, POS_OVERSEAS_OLD = 204L;
    public static final long STD_ENGINEER = 301L, JOB_RD = 401L;
    public static final long ACTION_DISPATCH = 501L, ACTION_DISPATCH_NEW = 502L, ACTION_BACK = 503L;
    public static final long BEIJING = 601L, SINGAPORE = 602L;
    public static final long ZHANG = 3001L, LI = 3002L, WANG = 3003L;
    /**
     * Derived ids: person() adds 100 for the employee, 200 for the depemp and 500 for the
     * employment file, so 3001 gives 3101, 3201 and 3501, and 3003 gives file 3503; these
     * constants must stay in step with those offsets.
     */
    public static final long ZHANG_EMPLOYEE = 3101L, ZHANG_DEPEMP = 3201L, ZHANG_FILE = 3501L, WANG_FILE = 3503L;
    /** 先派出后派入的外派单（张三，派出页面待提交） */
    public static final long BILL_OUT_FIRST = 2001L;
    /** 先派入后派出的外派单（王五，派入岗位与主任职岗位相同） */
    public static final long BILL_IN_FIRST = 2002L;

    /**
     * Evaluated once when the class loads, not on each fill(), so the dates stay the same for
     * every test in one run; START is the load time plus 30 days and END plus 395.
     */
    public static final Date START = date(30), END = date(395);

    /** 清空内存库与消息，放入示例数据 */
    public static void fill() {
        // Cleared before anything is saved so the fixed ids below do not meet rows from an earlier
        // test, and a test that calls fill() a second time drops everything it added.
        ORM.create().clear();
        // Queue assertions in the tests read the whole published list, so they only see messages
        // sent during the current test.
        MQFactory.clearPublished();
        DynamicObject china = row("bd_country", 701L, "name", "中国");
        DynamicObject singapore = row("bd_country", 702L, "name", "新加坡");
        DynamicObject beijing = row("hbss_workplace", BEIJING, "name", "北京", "country", china);
        DynamicObject singaporeOffice = row("hbss_workplace", SINGAPORE, "name", "新加坡办公室", "country", singapore);
        DynamicObject mainPost = row("hbss_postype", 801L, "name", "主任职", "postcategory", 1010L);
        row("hbss_postype", 802L, "name", "外派任职", "postcategory", 1040L);
        DynamicObject fileType = row("hbss_erfiletype", 901L, "name", "外派任职档案");

        DynamicObject hq = version("haos_adminorghr", HQ, HQ, true, "name", "总部", "structlongnumber", "HQ");
        DynamicObject deptA = version("haos_adminorghr", DEPT_A, DEPT_A, true, "name", "研发部", "parentorg", hq,
                "structlongnumber", "HQ!A");
        version("haos_adminorghr", DEPT_B, DEPT_B, true, "name", "海外分部", "parentorg", hq, "structlongnumber", "HQ!B");
        // Non-current version of DEPT_B; the out-first bill points at it so the back-bill test can
        // see the current version DEPT_B come back after make-effective.
        DynamicObject deptBOld = version("haos_adminorghr", DEPT_B_OLD, DEPT_B, false, "name", "海外分部（旧）",
                "parentorg", hq, "structlongnumber", "HQ!B0");
        DynamicObject job = version("hbjm_jobhr", JOB_RD, JOB_RD, true, "name", "研发");
        DynamicObject std = version("hbpm_stposition", STD_ENGINEER, STD_ENGINEER, true, "name", "标准工程师", "job", job);
        DynamicObject manager = version("hbpm_positionhr", POS_MANAGER, POS_MANAGER, true, "name", "研发经理",
                "adminorg", deptA, "job", job);
        // Of the positions built here, only this one has a standard position, a parent and a work
        // role; the work-role test expects 211 to be copied from it, and the superior lookup goes
        // from it to POS_MANAGER.
        DynamicObject engineer = version("hbpm_positionhr", POS_ENGINEER, POS_ENGINEER, true, "name", "工程师",
                "adminorg", deptA, "job", job, "stdposition", std, "parent", manager, "workrole", 211L);
        version("hbpm_positionhr", POS_OVERSEAS, POS_OVERSEAS, true, "name", "海外工程师", "adminorg", deptBOld, "job", job,
                "parent", manager);
        // Non-current version of POS_OVERSEAS, used below as the positionin of the out-first bill.
        DynamicObject overseasOld = version("hbpm_positionhr", POS_OVERSEAS_OLD, POS_OVERSEAS, false, "name", "海外工程师（旧）",
                "adminorg", deptBOld, "job", job, "parent", manager);
        // LI is main charge of deptA only; there is no charge row for HQ, so a lookup limited to
        // HQ finds no one.
        row("haos_charge", 1701L, "adminorg", deptA, "person", LI, "ismain", true);

        // Four change actions; only ACTION_DISPATCH_NEW and the end action are flagged as new-flow
        // actions.
        row("hpfs_chgaction", ACTION_DISPATCH, "number", "1080", "name", "外派", "isnewchgaction", false);
        DynamicObject newAction = row("hpfs_chgaction", ACTION_DISPATCH_NEW, "number", "1081", "name", "外派（新流程）",
                "isnewchgaction", true);
        row("hpfs_chgaction", ACTION_BACK, "number", "1090", "name", "派返", "isnewchgaction", false);
        // Id taken from AffactionConstants.DISP_END_AFFACTION_NEW, which the new-flow back-bill
        // test sets as the back bill's affaction.
        row("hpfs_chgaction", AffactionConstants.DISP_END_AFFACTION_NEW, "number", "1091", "name", "外派结束（新流程）",
                "isnewchgaction", true);
        // 派返单异动动作的缺省值（实体设计里配置）：派返
        DynamicObjectType.setDefFuncParameter("ham_dispback", "affaction", "{\"id\":" + ACTION_BACK + "}");
        // Prompt texts with {0} for the person name and {1} for the bill number; their ids must
        // match the ids the validators look up, such as 1008 and 1009 in PrompConstants.
        prompt(1001L, "人员“{0}”存在离职单（{1}），不可发起外派。");
        prompt(1002L, "人员“{0}”存在退休单（{1}），不可发起外派。");
        prompt(1003L, "人员“{0}”存在再入职单（{1}），不可发起外派。");
        prompt(1004L, "人员“{0}”存在转正单（{1}），不可发起外派。");
        prompt(1007L, "人员“{0}”存在同岗位的兼职单（{1}），不可发起外派。");
        prompt(1008L, "人员“{0}”存在调往同一岗位的调动单（{1}），不可发起外派。");
        prompt(1009L, "人员“{0}”存在在途调动单（{1}），请注意。");
        prompt(1000L, "人员“{0}”存在其他在途异动单（{1}），不可发起外派。");

        // Read by index in person(): company, department, workplace, post type, file type;
        // reordering this array changes what each field points to.
        DynamicObject[] common = {hq, deptA, beijing, mainPost, fileType};
        // Besides the name, only the labor-relation status differs between persons; the tests
        // expect a probation warning for 1010 and none for 1020.
        DynamicObject zhangFile = person(ZHANG, "张三", "1010", engineer, common);
        person(LI, "李四", "1020", manager, common);
        // WANG gets POS_ENGINEER as main post, the same position later used as the in-post of
        // BILL_IN_FIRST.
        DynamicObject wangFile = person(WANG, "王五", "1020", engineer, common);

        // 张三：先派出后派入，派出方待提交，实际派入到海外分部（旧版本的组织与岗位）
        DynamicObject outFirst = bill(BILL_OUT_FIRST, "WP-0001", zhangFile, hq, deptA, engineer, "1");
        outFirst.set("outstatus", "1");
        // Both deptin and positionin are non-current versions (104 and 204), so refreshing them to
        // current versions of the same boid gives DEPT_B and POS_OVERSEAS.
        outFirst.set("deptin", deptBOld);
        outFirst.set("positionin", overseasOld);
        outFirst.set("baselocationin", singaporeOffice);
        outFirst.set("countryin", singapore);
        // Saved under ham_dispatch although bill() built it with the ham_dispatchout type.
        ORM.create().save("ham_dispatch", outFirst);
        // 王五：先派入后派出，派入方待提交，派入岗位与主任职岗位相同
        DynamicObject inFirst = bill(BILL_IN_FIRST, "WP-0002", wangFile, hq, deptA, engineer, "2");
        inFirst.set("instatus", "1");
        // Replaces the ACTION_DISPATCH set by bill() with the new-flow action 502; the notice test
        // expects actionId 502 for this bill.
        inFirst.set("affaction", newAction);
        // deptin and positionin equal WANG's main post from person(), which the submit check
        // reports as an in-post equal to the main post.
        inFirst.set("deptin", deptA);
        inFirst.set("positionin", engineer);
        ORM.create().save("ham_dispatch", inFirst);
    }

    /** 人员、员工、任职经历、任职关系、雇佣档案、常驻工作地；返回雇佣档案 */
    private static DynamicObject person(long personId, String name, String laborRelStatus, DynamicObject position,
                                        DynamicObject[] common) {
        // common[0] is the company and common[1] the department; the remaining entries are read by
        // index further down.
        DynamicObject company = common[0], dept = common[1];
        DynamicObject person = row("hrpi_person", personId, "name", name, "number", "P" + personId);
        // Long.valueOf throws NumberFormatException for a status string that is not a number.
        DynamicObject employee = row("hrpi_employee", personId + 100, "person", person, "businessstatus", "1",
                "laborrelstatus", Long.valueOf(laborRelStatus));
        DynamicObject depemp = row("hrpi_depemp", personId + 200, "person", person, "employee", employee);
        // Used as both cmpemp and hbsscmpemp of the file; its id personId + 300 (3301 for ZHANG)
        // is what the back-area test expects as cmpempback.
        DynamicObject cmpemp = row("hrpi_cmpemp", personId + 300, "person", person, "employee", employee, "name", "总部管理范围",
                "iscurrentversion", true, "businessstatus", "1", "datastatus", "1");
        // stdposition and job are copied from the position row; POS_MANAGER was saved without a
        // stdposition, so LI's relation has none.
        DynamicObject rel = row("hrpi_empposorgrel", personId + 400, "person", person, "employee", employee, "depemp", depemp,
                "adminorg", dept, "position", position, "stdposition", position.get("stdposition"), "job", position.get("job"),
                "company", company, "workplace", common[2], "postype", common[3], "isprimary", true, "apositiontype", "1",
                "startdate", date(-400), "iscurrentversion", true, "businessstatus", "1", "datastatus", "1");
        row("hrpi_baselocation", personId + 600, "employee", employee, "location", common[2], "iscurrentversion", true,
                "businessstatus", "1", "datastatus", "1");
        // File id personId + 500; it links the primary relation as empposrel and, like the
        // relation, starts 400 days ago.
        return row("hspm_ermanfile", personId + 500, "person", person, "employee", employee, "depemp", depemp,
                "cmpemp", cmpemp, "hbsscmpemp", cmpemp, "org", company, "affiliateadminorg", dept, "empposrel", rel,
                "filetype", common[4], "number", "P" + personId, "name", name, "startdate", date(-400),
                "iscurrentversion", true, "businessstatus", "1");
    }

    /**
     * Builds an unsaved bill with the fields both example bills share; order "1" (out side first)
     * picks the ham_dispatchout type and any other value ham_dispatchin. The out and in areas
     * start from the same company and job, and the caller sets deptin and positionin.
     */
    private static DynamicObject bill(long id, String billNo, DynamicObject file, DynamicObject company,
                                      DynamicObject dept, DynamicObject position, String order) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType("1".equals(order) ? "ham_dispatchout" : "ham_dispatchin"));
        // affaction is given as a plain Long id, which row()'s rule says the store resolves to the
        // action row on read.
        Object[] values = {"id", id, "billno", billNo, "ermanfile", file, "person", file.get("person"),
            "employee", file.get("employee"), "org", company, "disoutinorder", order, "billstatus", "A",
            "dispatchstatus", "1", "affaction", ACTION_DISPATCH, "startdate", START, "enddate", END,
            "companyout", company, "deptout", dept, "positionout", position, "jobout", position.get("job"),
            "outradiogroupfield", "1", "companyin", company, "jobin", position.get("job"), "inradiogroupfield", "1",
            "submitnoticstatus", "0", "stopnoticstatus", "0", "effectstatus", "0", "creator", ZHANG, "createtime", date(-1)};
        // Values come in name/value pairs; an odd count would throw ArrayIndexOutOfBoundsException
        // at values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        return bill;
    }

    /**
     * Saves a versioned row: several ids can share one boid, and in this data set exactly one row
     * per boid has iscurrentversion true.
     */
    private static DynamicObject version(String entity, long id, long boid, boolean current, Object... values) {
        DynamicObject row = row(entity, id, values);
        // row() has already saved the row, so the second save below is what stores boid and the
        // flag; callers keep its result.
        row.set("boid", boid);
        row.set("iscurrentversion", current);
        return ORM.create().save(entity, row);
    }

    private static void prompt(long id, String content) {
        row("hbss_prompt", id, "content", content);
    }

    /** 存一行；值为 Long 的引用由库在读出时带出所引用的行 */
    public static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("id", id);
        // Same pair rule as in bill(): an odd count fails at values[i + 1], and a non-String name
        // fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        // Returns what the store gave back, so callers pass the saved object as a reference to
        // later rows.
        return ORM.create().save(entity, row);
    }

    public static Date date(int daysFromToday) {
        // Computed from the current time on every call; negative offsets give past dates, e.g.
        // date(-400) for each person's relation start.
        return HRDateTimeUtils.addDay(new Date(), daysFromToday);
    }
}
