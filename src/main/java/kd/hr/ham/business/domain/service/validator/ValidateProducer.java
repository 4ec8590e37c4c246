/*
 * Builds validation contexts for data packages and wraps plain conditions into predicates. A
 * failing predicate records an error message on its field, so a rule chain run over a context
 * leaves one message per failed field.
 */
package kd.hr.ham.business.domain.service.validator;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验上下文与校验条件的生成
 */
public class ValidateProducer {

    /** 每个数据包一个校验上下文，顺序不变 */
    public static List<DyObjValidateContext> init(List<DynamicObject> dys) {
        // The output list keeps the input order, so context i always wraps dys.get(i).
        return dys.stream().map(DyObjValidateContext::new).collect(Collectors.toList());
    }

    public static DyObjValidateContext init(DynamicObject dy) {
        return new DyObjValidateContext(dy);
    }

    /**
     * 校验条件：条件不满足时在字段上记录错误信息并返回 false
     */
    public static Predicate<DyObjValidateContext> produce(String fieldKey, String errorMsg,
                                                          Predicate<DyObjValidateContext> condition) {
        // A failed condition writes errorMsg under fieldKey. A later failure on the same field
        // replaces the earlier message.
        return context -> {
            if (condition.test(context)) {
                return true;
            }
            context.getValidatorContext().setResult(fieldKey, errorMsg);
            return false;
        };
    }
}
