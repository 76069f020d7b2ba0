package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.provision.impl.AbstractTaxesTotalCalculationServiceImpl;
import kd.taxc.itp.business.provision.impl.TaxesTotalFromDynRowCellValueServiceImpl;
import kd.taxc.itp.common.enums.CellValueCalConditionEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * The generated items are chosen per template through TemplateProvisionItemEnum, and their amounts
 * come from ProvisionItemEnum.
 */
public interface GenerateProvisionBillService {
    /**
     * 生成计提单
     *
     * @param draftIds 暂估单id
     * @return 按处理结果分组的id与信息
     */
    Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIds);

    //计提暂估单模板枚举
    enum TemplateProvisionItemEnum {
        INCOME_TAX_ADJ_BD("INCOME-TAX-ADJ-BD",new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {
                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                // Only a case-insensitive "false" turns the deferred-tax items off. An unset
                // parameter reaches here as the text "null" from String.valueOf, so it keeps the
                // extended list.
                if (Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)) {
                    return null;
                }

                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }
        },
        INCOME_TAX_ADJ_JT("INCOME-TAX-ADJ-JT",new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {

                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                if (Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)) {
                    return null;
                }

                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }
        },
        PRO_DECLARE_THAN_BD("PRO-DECLARE-THAN-BD",new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {
                return getJtYSbbdProvisionItems(draftDynamicObject);
            }
        },
        PRO_DECLARE_THAN_JT("PRO-DECLARE-THAN-JT",new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {
                return getJtYSbbdProvisionItems(draftDynamicObject);
            }
        };

        private String template;
        private String[] provisionItems;

        TemplateProvisionItemEnum(String template, String[] provisionItems) {
            this.template = template;
            this.provisionItems = provisionItems;
        }

        public String getTemplate() {
            return template;
        }

        public String[] getProvisionItems() {
            return provisionItems;
        }

        /**
         * A null or empty high-priority list means the template's fixed default items are used.
         */
        public String[] getProvisionItems(DynamicObject draftDynamicObject) {
            String[] highPriorityProvisionItems = getHighPriorityProvisionItems(draftDynamicObject);
            if (highPriorityProvisionItems == null || highPriorityProvisionItems.length == 0) {
                return provisionItems;
            }
            return highPriorityProvisionItems;
        }

        /**
         * Returns null when no template matches, so callers must check before use.
         */
        public static TemplateProvisionItemEnum getEnumByTemplate(String template) {
            for (TemplateProvisionItemEnum templateProvisionItemEnum : TemplateProvisionItemEnum.values()) {
                if (templateProvisionItemEnum.getTemplate().equals(template)) {
                    return templateProvisionItemEnum;
                }
            }
            return null;
        }

        /**
         * By default there is no override, so getProvisionItems(DynamicObject) returns the
         * constructor list.
         */
        public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {
            return null;
        }


        protected String[] getJtYSbbdProvisionItems(DynamicObject draftDynamicObject) {
            String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
            String jtsdshjsbdParamValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", draftDynamicObject.getLong("org.id"));
            //《参数-所得税-费用调差-递延所得税资产负债费用化》=是 时，计提项目包含递延所得税项目；再按计提口径参数及比对类型确定取哪些项目
            if ("true".equals(dysdszcfzfkrzParamValue)) {
                // The "tsbd" setting takes precedence over the draft's comparisontype and returns
                // both the sjtz and hjtz items.
                if ("tsbd".equals(jtsdshjsbdParamValue)) {
                    return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0008.getProvisionItemNumber()};
                } else if ("sdbd".equals(draftDynamicObject.getString("comparisontype"))) {
                    // 按比对类型 sdbd 执行
                    return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0007.getProvisionItemNumber()};
                } else {
                    // 其他比对类型
                    return new String[]{ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0008.getProvisionItemNumber()};
                }

            }

            if ("tsbd".equals(jtsdshjsbdParamValue)) {
                return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()};
            } else if ("sdbd".equals(draftDynamicObject.getString("comparisontype"))) {
                return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber()};
            } else {
                return new String[]{ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()};
            }

        }
    }

    //计提项目枚举
    enum ProvisionItemEnum {
        JTSX_0002("JTSX-0002") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfy_bqtz#sjjs_je");
            }
        },
        JTSX_0003("JTSX-0003") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszcfz_ydqmye#sjjs_je");
            }
        },
        JTSX_0004("JTSX-0004") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                BigDecimal bigDecimal = getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszcfz_zmyjt#sjjs_je");
                // The stored amount is returned with its sign flipped. For example, 300 gives
                // -300.
                return bigDecimal.negate();
            }
        },
        JTSX_0005("JTSX-0005") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dqsds_sjynsdse#jtysbbd_sjtz");
            }
        },
        JTSX_0006("JTSX-0006") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // The constant "%jtysbbd_sjtz" is a LIKE pattern. It matches adjustment cells
                // whose number ends in jtysbbd_sjtz.
                return getGaapZctzCellValue(draftDynamicObject, "dqsds_zsxcy#jtysbbd_sjtz", JTYSBBD_SJTZ);
            }
        },
        JTSX_0007("JTSX-0007") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dqsds_sjynsdse#jtysbbd_hjtz");
            }
        },
        JTSX_0008("JTSX-0008") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // This is the hjtz counterpart of JTSX_0006, using the pattern "%jtysbbd_hjtz".
                return getGaapZctzCellValue(draftDynamicObject, "dqsds_zsxcy#jtysbbd_hjtz", "%jtysbbd_hjtz");
            }
        },
        JTSX_YS_0001("JTSX-YS-0001") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszc_ydqmye#sjjs_je");
            }
        },
        JTSX_YS_0002("JTSX-YS-0002") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // This is the same as negating the cell value, so 300 gives -300.
                return BigDecimal.ZERO.subtract(getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszc_zmyjt#sjjs_je"));
            }
        },
        JTSX_YS_0003("JTSX-YS-0003") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfz_ydqmye#sjjs_je");
            }
        },
        JTSX_YS_0004("JTSX-YS-0004") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return BigDecimal.ZERO.subtract(getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfz_zmyjt#sjjs_je"));
            }
        },
        JTSX_YS_0005("JTSX-YS-0005") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // This is paired with JTSX_YS_0007, which uses LESS_THAN on the same column, so
                // the two split the rows by sign against zero.
                CellValueCalConditionEnum calCondition = CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS;
                String columnDimension = "jtysbbd_sjtz";
                return getCommonTotal(draftDynamicObject, calCondition, columnDimension);
            }
        },
        JTSX_YS_0006("JTSX-YS-0006") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // This is paired with JTSX_YS_0008, which uses LESS_THAN on the same hjtz column.
                CellValueCalConditionEnum calCondition = CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS;
                String columnDimension = "jtysbbd_hjtz";
                return getCommonTotal(draftDynamicObject, calCondition, columnDimension);
            }
        },
        JTSX_YS_0007("JTSX-YS-0007") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                CellValueCalConditionEnum calCondition = CellValueCalConditionEnum.LESS_THAN;
                String columnDimension = "jtysbbd_sjtz";
                return getCommonTotal(draftDynamicObject, calCondition, columnDimension);
            }
        },
        JTSX_YS_0008("JTSX-YS-0008") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                CellValueCalConditionEnum calCondition = CellValueCalConditionEnum.LESS_THAN;
                String columnDimension = "jtysbbd_hjtz";
                return getCommonTotal(draftDynamicObject, calCondition, columnDimension);
            }
        };

        private String provisionItemNumber;
        private static final String BIZTYPE_NUMBER_YWLB0004 = "YWLB0004";
        private static final String BIZTYPE_NUMBER_YWLB0001 = "YWLB0001";
        private static final String DQSDS_GAAPTZ_CYXM = "dqsds_gaaptz_cyxm#1";
        private static final String JTYSBBD_SJTZ = "%jtysbbd_sjtz";

        /**
         * The default entry date is the draft's period end. The sjtz and hjtz items override it
         * and may return null.
         */
        public Date getEntryDate(DynamicObject draftDynamicObject) {
            return draftDynamicObject.getDate("skssqz");
        }

        /**
         * This resolves the accounting organisation from the tax organisation's mappings valid
         * between skssqq and skssqz. It returns null when the mappings do not fit one of the rules
         * below.
         */
        public Long getAccountOrg(DynamicObject draftDynamicObject) {
            Long taxorgId = draftDynamicObject.getLong("org.id");
            List<Long> orgTakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxorgId), draftDynamicObject.getDate("skssqq"), draftDynamicObject.getDate("skssqz"));
            if (ObjectUtils.isNotEmpty(orgTakeRelation)) {
                Set<Long> set = new HashSet<>(orgTakeRelation);
                //只存在一个非0的映射组织时，取该组织
                if (set.size() == 1 && !set.stream().findFirst().get().equals(0L)) {
                    return set.stream().findFirst().get();
                } else if (set.size() == 2 && set.contains(taxorgId)) {
                    //只存在当前组织本身和另一个组织的映射关系，则取另一个组织
                    Long org = 0L;
                    for (Long id : set) {
                        if (!id.equals(taxorgId)) {
                            org = id;
                            break;
                        }
                    }
                    return org;
                } else if (set.size() > 2 && set.contains(taxorgId)) {
                    //多个组织映射关系，取当前组织
                    return taxorgId;
                }
                // Any other shape gives null, for example more than two mappings that leave out
                // the current organisation.
                return null;
            }
            return null;
        }

        /**
         * Each provision item supplies its own amount for the given draft.
         */
        public abstract BigDecimal getTotal(DynamicObject draftDynamicObject);

        public BigDecimal getCommonTotal(DynamicObject draftDynamicObject, CellValueCalConditionEnum calCondition, String columnDimension) {
            String zcjtsqzValue = (String) SystemParamUtil.getAppParameter("itp", "zcjtsqz", draftDynamicObject.getLong("org.id"));
            // 查询条件
            List<ConditionObject> conditions = new ArrayList<>();
            // 金额取数接口
            AbstractTaxesTotalCalculationServiceImpl taxesTotalCalculationService = new TaxesTotalFromDynRowCellValueServiceImpl();
            // This is the id of the last audited provision declaration in the draft's period, or 0
            // when there is none. It is used both for the "bnjt" condition and for the tax rate
            // below.
            Long draftId = getCurYearLastSdsjt(draftDynamicObject);
            // 打印取数
            logger.info("===========getCommonTotal==========draftId:" + draftId);
            // 期末余额
            if ("qmye".equals(zcjtsqzValue)) {
                conditions.add(new ConditionObject(draftDynamicObject.getLong("id"), calCondition, BigDecimal.ZERO, "jtysbbd_jts", Stream.of(DQSDS_GAAPTZ_CYXM, "dqsds_zsxcy_cyxm#1").collect(Collectors.toList())));
                // 本年加计
            } else if ("bnjt".equals(zcjtsqzValue)) {
                conditions.add(new ConditionObject(draftId, calCondition, BigDecimal.ZERO, "dysds_qmye", Stream.of("dysds_gaapzsxcy_sh_xm#1", "dysds_zsxcy_sh_xm#1").collect(Collectors.toList())));
            } else {
                // A zcjtsqz value that is unset or unrecognised yields zero without any query.
                return BigDecimal.ZERO;
            }
            Map<String, Object> extendParam = new HashMap<>();
            extendParam.put("conditions", conditions);
            // 业务类别
            extendParam.put("bizTypeNumbers", Stream.of(BIZTYPE_NUMBER_YWLB0001, BIZTYPE_NUMBER_YWLB0004).collect(Collectors.toList()));
            // 从动态行获取
            extendParam.put("dynRowNos", Stream.of(DQSDS_GAAPTZ_CYXM, "dqsds_zsxcy_cyxm#1").collect(Collectors.toList()));
            //需要取的列维度
            extendParam.put("columnDimension", columnDimension);
            //是否需要乘以当年适用的所得税率
            extendParam.put("isMultiplyTaxRate", Boolean.TRUE);
            //所得税率单元格，值为百分数
            String taxRateCellNumber = "dysds_dysdsl#dysds_snqnjts";
            // Dividing by 100 always terminates, so no rounding mode is needed. A stored 25
            // becomes 0.25.
            BigDecimal taxRate = taxesTotalCalculationService.getCellValue(draftId, taxRateCellNumber).divide(new BigDecimal(100));
            extendParam.put("taxRate", taxRate);

            return taxesTotalCalculationService.getTaxesTotal(draftDynamicObject, extendParam);
        }

        /**
         * 获取参数值  本年度=_bn 上年度=_sn
         *
         * @param paramKey          参数key
         * @param draftDynamicObject
         * @return
         */
        protected String getParamValue(String paramKey, DynamicObject draftDynamicObject) {
            String accountsetType = draftDynamicObject.getString("accountsettype");
            String sjtzrznd = (String) SystemParamUtil.getAppParameter("itp", paramKey, draftDynamicObject.getLong("org.id"));
            String paramValue = null;
            if (StringUtil.isNotEmpty(sjtzrznd)) {
                String[] params = sjtzrznd.split(",");
                // The parameter is a comma-separated list. Only entries starting with the draft's
                // account set type are kept. The match is by prefix, so type "A" also matches
                // "AB_bn".
                List<String> list = Arrays.stream(params).filter(o -> o.startsWith(accountsetType)).distinct().collect(Collectors.toList());
                // Exactly one distinct match is required. No match, or two different matches,
                // gives null, and the entry date then becomes null.
                if (ObjectUtils.isNotEmpty(list) && list.size() == 1) {
                    paramValue = list.get(0);
                }
            }
            return paramValue;
        }

        /**
         * 获取 实际确认入账年度 日期
         * 参数值以_bn结尾（本年度）：当前月为1月时取当前月最后一天，否则取上月最后一天
         * 参数值以_sn结尾（上年度）：取申报期止
         * <p>
         * 参数未配置或不匹配：取值 null
         *
         * @param paramKey          参数key
         * @param draftDynamicObject
         * @return
         */
        protected Date getSjtzOrHjtzEntryDate(String paramKey, DynamicObject draftDynamicObject) {
            String param = getParamValue(paramKey, draftDynamicObject);
            if (ObjectUtils.isNotEmpty(param)) {
                // "_bn" is based on the current system date, not on the draft. Run in March it
                // gives the last day of February. Run in January it gives the last day of January,
                // so the date never falls into the previous year.
                if (param.endsWith("_bn")) {
                    Date currentDate = new Date();
                    int month = DateUtils.getMonthOfDate(currentDate);
                    if (month == 1) {
                        return DateUtils.getLastDateOfMonth2(currentDate);
                    }
                    return DateUtils.getLastDateOfMonth2(DateUtils.addMonth(currentDate, -1));
                } else if (param.endsWith("_sn")) {
                    return draftDynamicObject.getDate("skssqz");
                }
            }
            return null;
        }


        /**
         * 获取所得税申报表某单元格金额
         *
         * @param draftId    申报草稿id
         * @param cellNumber 单元格number
         * @return
         */
        protected BigDecimal getCellValue(Long draftId, String cellNumber) {
            QFilter entryidQ = new QFilter("entryid", "=", draftId);
            QFilter cellnumberQ = new QFilter("cellnumber", "=", cellNumber);
            DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[]{entryidQ, cellnumberQ});
            if (ObjectUtils.isNotEmpty(collection)) {
                // Only the first matching row is read. A blank value counts as zero. A non-numeric
                // value makes the BigDecimal constructor throw NumberFormatException.
                if (StringUtil.isNotEmpty(collection.get(0).getString("value"))) {
                    return new BigDecimal(collection.get(0).getString("value"));
                }
            }
            return BigDecimal.ZERO;
        }

        /**
         * 查询暂时性差异值，取草稿的值，并加上汇算调整sheet页对应列的值，再乘以所得税税率
         *
         * @param draftDynamicObject 草稿对象
         * @param cellNumber         申报草稿cell列number
         * @param culumnEndStr       汇算调整sheet页列number结尾，如 %jtysbbd_sjtz，%jtysbbd_hjtz
         *
         * @return bigDecimal
         */
        protected BigDecimal getGaapZctzCellValue(DynamicObject draftDynamicObject, String cellNumber, String culumnEndStr) {
            List<String> fetchItemList;
            // 申报草稿暂时性差异
            BigDecimal bigDecimal = getCellValue(draftDynamicObject.getLong("id"), cellNumber);
            // The year is taken from skssqq itself, so a draft starting in any month of year Y
            // looks up the INCOME-TAX-ADJ declaration whose skssqz is Y-12-31.
            Date preYearSkssqz = DateUtils.stringToDate(DateUtils.getYearOfDate(draftDynamicObject.getDate("skssqq")) + "-12-31");
            DynamicObjectCollection dynamicObjectCollection = queryDeclareMain(draftDynamicObject.getLong("org.id"), draftDynamicObject.getLong("taxsystem.id"), preYearSkssqz, draftDynamicObject.getString("accountsettype"));
            // 所得税税率
            BigDecimal dysdsSl = null;
            if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
                long id = dynamicObjectCollection.get(0).getLong("id");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_declare_detail_tsd", "id,value,cellnumber",
                        new QFilter[]{new QFilter("entryid", "=", id)
                                .and("cellnumber", "=", "dysds_dysdsl#dysds_snqnjts")});
                if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                    String value = dynamicObjects.get(0).getString("value") != null ? dynamicObjects.get(0).getString("value") : "0";
                    // The cell holds a percentage, so a stored "25" becomes 0.25.
                    dysdsSl = new BigDecimal(value).divide(new BigDecimal("100"));
                }
            }
            // The default of 0.25 applies only when no matching declaration or no rate cell is
            // found. A rate cell that exists but holds null becomes "0" above and gives a zero
            // rate, not this default.
            if (ObjectUtils.isEmpty(dysdsSl)) {
                dysdsSl = new BigDecimal("0.25");
            }
            //jtysbbd_bd 模板只取表体的值
            if (StringUtil.equalsIgnoreCase("jtysbbd_bd", draftDynamicObject.getString("templatetype.number"))) {
                // The result is rounded half-up to two places. For example, 1000.50 × 0.25 =
                // 250.125 becomes 250.13.
                return bigDecimal.multiply(dysdsSl).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // This is a two-step lookup. First, find the indexes of the dynamic rows whose value
            // is one of the enabled leaf fetch items of business type YWLB0004. Then add every
            // cell at those indexes whose cell number ends with culumnEndStr.
            fetchItemList = queryFetchItem(BIZTYPE_NUMBER_YWLB0004, draftDynamicObject.getLong("taxsystem.id"));
            if (ObjectUtils.isNotEmpty(fetchItemList)) {
                QFilter entryidQ = new QFilter("entryid", "=", draftDynamicObject.getLong("id"));
                QFilter dynRowNoQ = new QFilter("dynrowno", "=", DQSDS_GAAPTZ_CYXM);
                QFilter fetchItemValueQ = new QFilter("value", "in", fetchItemList);
                DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "index", new QFilter[]{entryidQ, dynRowNoQ, fetchItemValueQ});
                if (ObjectUtils.isNotEmpty(collection)) {
                    List<Integer> list = collection.stream().map(o -> o.getInt("index")).collect(Collectors.toList());
                    QFilter indexQ = new QFilter("index", "in", list);
                    QFilter cellNumberEndQ = new QFilter("cellnumber", "like", culumnEndStr);
                    DynamicObjectCollection coll = QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[]{entryidQ, dynRowNoQ, indexQ, cellNumberEndQ});
                    for (DynamicObject row : coll) {
                        bigDecimal = bigDecimal.add(row.getBigDecimal("value"));
                    }
                }
            }
            return bigDecimal.multiply(dysdsSl).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        private List<String> queryFetchItem(String bizTypeNumber, Long taxationSys) {
            QFilter enableQ = new QFilter("enable", "=", true);
            QFilter taxSystemQ = new QFilter("taxationsys", "=", taxationSys);
            QFilter bizTypeNumberQ = new QFilter("biztype.number", "=", bizTypeNumber);
            QFilter isLeafQ = new QFilter("isleaf", "=", true);
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{enableQ, taxSystemQ, bizTypeNumberQ, isLeafQ});
            // Ids are returned as strings because they are matched against the text "value" column
            // of the declaration detail.
            return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        }


        protected Long getCurYearLastSdsjt(DynamicObject draftDynamicObject) {
            // 申报期间内最后一期已审核的所得税计提申报表
            long orgid = draftDynamicObject.getLong("org.id");
            long taxsystemId = draftDynamicObject.getLong("taxsystem.id");
            Date skssqq = draftDynamicObject.getDate("skssqq");
            Date skssqz = draftDynamicObject.getDate("skssqz");
            String accountsettype = draftDynamicObject.getString("accountsettype");
            // Any template other than jtysbbd_bd is mapped to the sdsjt_jt provision template.
            String templateType = draftDynamicObject.getString("templatetype.number").equals("jtysbbd_bd") ? "sdsjt_bd" : "sdsjt_jt";
            // Only declarations with status C that lie entirely inside the draft's period are
            // considered.
            QFilter filter = new QFilter("org.id", "=", orgid).and("taxsystem.id", "=", taxsystemId)
                    .and("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz).and("accountsettype", "=", accountsettype)
                    .and("templatetype", "=", templateType).and("billstatus", "=", "C");
            DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_main_tsd", "id,skssqz", new QFilter[]{filter});
            // 打印取数
            logger.info("=============getCurYearLastSdsjt======filter:" + filter + "==============collection:" + collection + "===============draftDynamicObject:" + draftDynamicObject);
            // Zero stands for "no declaration found" and is passed on as a draft id.
            if (CollectionUtils.isEmpty(collection)) {
                return 0L;
            }
            // Sorting by skssqz in descending order puts the latest period first. Its id is
            // returned.
            return collection.stream().sorted(Comparator.comparing((DynamicObject p) -> p.getDate("skssqz")).reversed()).map(p -> p.getLong("id")).findFirst().orElse(0L);

        }

        /**
         * 查询所得税申报表主表单据
         *
         * @param orgId               组织
         * @param taxationSysId       税务体系
         * @param endDate             申报所属期止
         * @param accountSetType      账套类型
         * @return 申报表主表单据集合
         */
        private DynamicObjectCollection queryDeclareMain(Long orgId, Long taxationSysId, Date endDate, String accountSetType) {
            String templateNum = "jtzt".equalsIgnoreCase(accountSetType) ? TemplateProvisionItemEnum.INCOME_TAX_ADJ_JT.getTemplate() : TemplateProvisionItemEnum.INCOME_TAX_ADJ_BD.getTemplate();
            QFilter qFilter = new QFilter("number", "=", templateNum);
            DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[]{qFilter});
            // The template is queried before the arguments are checked. Any missing input gives an
            // empty collection instead of a query.
            if (orgId == null || taxationSysId == null || endDate == null || accountSetType == null || template == null) {
                return new DynamicObjectCollection();
            }
            QFilter mainFilter = new QFilter("org", "=", orgId)
                    .and(new QFilter("taxsystem", "=", taxationSysId))
                    .and(new QFilter("skssqz", "=", endDate))
                    .and(new QFilter("templateid", "=", template.get("id")));
            // The rows are ordered by organisation number. The caller only uses the first row.
            return QueryServiceHelper.query("tpo_declare_main_tsd", "id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,remarks", new QFilter[]{mainFilter}, "org.number asc");
        }

        ProvisionItemEnum(String provisionItemNumber) {
            this.provisionItemNumber = provisionItemNumber;
        }

        public String getProvisionItemNumber() {
            return provisionItemNumber;
        }

        /**
         * Returns null for an unknown provision item number.
         */
        public static ProvisionItemEnum getEnumByProvisionItem(String provisionItem) {
            for (ProvisionItemEnum provisionItemEnum : ProvisionItemEnum.values()) {
                if (provisionItemEnum.getProvisionItemNumber().equals(provisionItem)) {
                    return provisionItemEnum;
                }
            }
            return null;
        }
    }
    /**
     * An interface field is implicitly public static final, so both nested enums share this one
     * logger.
     */
    Log logger = LogFactory.getLog(ProvisionItemEnum.class);
}
