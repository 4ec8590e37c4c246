/*
 * Resolves each module service interface to one implementation, created by reflection from a
 * registered class name the first time it is asked for. It is cached so every later request
 * returns the same object. Each service interface's static getInstance calls getService and casts
 * the result. The registry is filled once in the static block, and the instance cache grows only
 * inside the synchronized getService. An interface without a registration, or a class that cannot
 * be built, fails with KDBizException.
 */
package kd.hr.ham.business.domain.service;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IDispatchHBPMService;
import kd.hr.ham.business.domain.service.common.IDispatchHRCSService;
import kd.hr.ham.business.domain.service.common.IDispatchHRPIService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IPersonalChangeExternalService;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;

/**
 * 服务工厂：接口 -> 实现类，每个接口一个实例（首次使用时创建）
 */
public class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);

    /**
     * Package prefix joined to each registered suffix. IDispatchBillService, for example, resolves
     * to kd.hr.ham.business.domain.service.impl.bill.DispatchBillServiceImpl.
     */
    private static final String IMPL = "kd.hr.ham.business.domain.service.impl.";

    /** 接口 -> 实现类名 */
    private static final Map<Class<?>, String> SERVICE_MAP = Maps.newHashMapWithExpectedSize(16);

    /** 接口 -> 已创建的实例 */
    private static final Map<Class<?>, Object> INSTANCE_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        SERVICE_MAP.put(IDispatchBillService.class, IMPL + "bill.DispatchBillServiceImpl");
        SERVICE_MAP.put(IDispatchBackBillService.class, IMPL + "bill.DispatchBackBillServiceImpl");
        SERVICE_MAP.put(IDispatchValidatorService.class, IMPL + "bill.DispatchValidatorServiceImp");
        SERVICE_MAP.put(IDispatchBackValidatorService.class, IMPL + "bill.DispatchBackValidatorServiceImp");
        SERVICE_MAP.put(IShowPageByBillService.class, IMPL + "common.ShowPageByBillServiceImpl");
        SERVICE_MAP.put(IDispatchPersonChangeService.class, IMPL + "common.DispatchPersonChangeServiceImpl");
        SERVICE_MAP.put(IDispabackPersonChangeService.class, IMPL + "common.DispabackPersonChangeServiceImpl");
        SERVICE_MAP.put(IPersonAboutService.class, IMPL + "common.PersonAboutServiceImpl");
        SERVICE_MAP.put(IPersonalChangeExternalService.class, IMPL + "common.PersonalChangeExternalServiceImpl");
        SERVICE_MAP.put(IDispatchHRPIService.class, IMPL + "common.DispatchHRPIServiceImpl");
        SERVICE_MAP.put(IDispatchHBPMService.class, IMPL + "common.DispatchHBPMServiceImpl");
        SERVICE_MAP.put(IDispatchHRCSService.class, IMPL + "common.DispatchHRCSServiceImpl");
        SERVICE_MAP.put(DispatchRecordService.class, IMPL + "record.DispatchRecordServiceImpl");
    }

    private ServiceFactory() {
    }

    public static synchronized Object getService(Class<?> serviceClass) {
        Object service = INSTANCE_MAP.get(serviceClass);
        if (service != null) {
            return service;
        }
        // Interfaces that were never registered fail here rather than at class loading.
        String implName = SERVICE_MAP.get(serviceClass);
        if (implName == null) {
            throw new KDBizException("no service implementation for " + serviceClass.getName());
        }
        try {
            // The implementation needs a public no-argument constructor.
            service = Class.forName(implName).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            LOG.error("ServiceFactory create service error: {}", implName, exception);
            throw new KDBizException("cannot create service " + implName);
        }
        // Cached only after successful creation, so a failed creation is attempted again on the
        // next call.
        INSTANCE_MAP.put(serviceClass, service);
        return service;
    }
}
