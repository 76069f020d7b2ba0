/*
 * Base of a chain of validation filters: each filter runs its own doCheckData and, on success,
 * hands the same shared DataResultVo and request to the next filter.
 */
package kd.taxc.itp.mservice.declare.filter;

import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 *  DESC: 请求数据校验过滤器
 */
public abstract class AbstractDataCheckFilter {

    protected AbstractDataCheckFilter nextFilter;


    public void setNextFilter(AbstractDataCheckFilter nextFilter) {
        this.nextFilter = nextFilter;
    }

    /**
     * 校验请求数据
     */
    public void  checkData(DataResultVo resultVo, AccrualRequest requestVo){
        DataResultVo vo = doCheckData(resultVo, requestVo);
        // The chain moves on only when the result is present, its success flag is non-null and
        // true, and a next filter exists. Otherwise this filter's outcome is copied into the
        // shared resultVo, so the caller sees either the first failure or the last filter's
        // success.
        if(ObjectUtils.isNotEmpty(vo)&& ObjectUtils.isNotEmpty(vo.getSuccess()) && vo.getSuccess() && nextFilter != null){
            nextFilter.checkData(resultVo, requestVo);
        }else{
            resultVo.setSuccess(vo.getSuccess());
            resultVo.setMessage(vo.getMessage());
            resultVo.setData(vo.getData());
        }

    }

    /**具体过滤动作
     */
    public abstract DataResultVo doCheckData(DataResultVo resultVo, AccrualRequest requestVo);

}
