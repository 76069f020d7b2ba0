/*
 * Fills in the source draft type on tax provision rows that lack one, as a step run before an
 * upgrade SQL file. It gathers the distinct entity types of rows whose fsourcedrafttype is blank,
 * looks up their zh_CN names in the metadata table, then rescans those rows and batch-updates each
 * one with its type's name. The shared id-to-name map links the lookup to the rescan, so the
 * lookup must run first.
 */
package kd.taxc.itp.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TaxProvisionUpgradeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(TaxProvisionUpgradeServiceImpl.class);

	UpgradeResult result = new UpgradeResult();
	boolean success = true;

	public TaxProvisionUpgradeServiceImpl() {
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// If doUpgrade throws, the exception leaves this method before setSuccess runs, so failure
		// shows as an exception rather than a false flag.
		result.setLog(doUpgrade());
		result.setSuccess(success);
		return result;
	}


	/**
	 * 历史数据升级
	 */
	public String doUpgrade() {
		List<Object[]> params = new ArrayList<>(64);
		Map<String, String> map = new HashMap<>(64);
		// A blank type is matched in three forms: a single space, an empty string or null.
		String selectDisSql = " select distinct fentitytype as draftentity from t_itp_proviston_taxes where fsourcedrafttype =' ' or fsourcedrafttype is null or fsourcedrafttype = ''";
		String updateSql = " update t_itp_proviston_taxes set fsourcedrafttype = ? where fid  = ? ";
		try {
			List<Object> draftEntitylist = new ArrayList<>();
			try(DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), selectDisSql);){
				for (Row row : queryDataSet) {
					draftEntitylist.add(row.get("draftentity"));
				}
			}
			// With no blank rows, the lookup and update are skipped and the log reports 0.
			if(ObjectUtils.isNotEmpty(draftEntitylist)){
				SqlBuilder sql = new SqlBuilder();
				sql.append( " select fid,fname from t_meta_mainentityinfo_L where flocaleid = 'zh_CN' ");
				sql.appendIn(" and fid",draftEntitylist);
				try(DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys.meta"), sql);){
					for (Row row : queryDataSet) {
						map.put(row.getString("fid"),row.getString("fname"));
					}
				}

				logger.info("升级税金计提单 开始执行");
				long start = System.currentTimeMillis();
				 DB.query(DBRoute.of("taxc")
						,"select fid,fentitytype from t_itp_proviston_taxes where fsourcedrafttype =' ' or fsourcedrafttype is null or fsourcedrafttype = '' ",
						new ResultSetHandler<DynamicObject>(){
							@Override
							public DynamicObject handle(ResultSet resultSet) throws Exception {
								while (resultSet.next()){
									String entitytype = resultSet.getString("fentitytype");
									Long fid = resultSet.getLong("fid");
									// Rows whose entity type has no zh_CN name stay blank; for
									// example, three blank rows of two types, one unnamed, give a
									// count of 2.
									if(StringUtil.isNotEmpty(map.get(entitytype))){
										params.add(new Object[] { map.get(entitytype),fid });
									}
								}
								// The return value is unused; results reach params by side effect.
								return null;
							}
						});
				if(ObjectUtils.isNotEmpty(params)){
					DB.executeBatch(DBRoute.of("taxc"), updateSql, params);
				}

				logger.info("升级税金计提单 总体耗时："+(System.currentTimeMillis()-start));
			}

			// The count is the number of rows queued for update, taken from params.
			return String.format(ResManager.loadKDString("升级成功：%s", "TaxProvisionUpgradeServiceImpl_0", "taxc-itp-mservice", new Object[0]), params.size());
		} catch (Throwable t) {
			logger.info("升级税金计提单 异常报错" + t.getMessage());

			// Rethrown after logging so the upgrade caller sees the failure.
			throw t;
		}
	}

}
