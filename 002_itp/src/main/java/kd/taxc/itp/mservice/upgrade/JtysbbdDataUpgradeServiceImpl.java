/*
 * Runs before the upgrade SQL file and backfills t_itp_accrualdec_than_rta with one row per
 * t_tpo_declare_main_tsd declaration of two fixed template ids that lacks one. doUpgrade collects
 * the candidate fids, drops those already present, generates row ids and batch-inserts.
 * beforeExecuteSqlWithResult stores doUpgrade's summary text as the result log.
 */
package kd.taxc.itp.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.ObjectUtils;

public class JtysbbdDataUpgradeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(TaxProvisionUpgradeServiceImpl.class);

	/**
	 * success is only assigned here, so the result reports success whenever doUpgrade returns
	 * without throwing.
	 */
	UpgradeResult result = new UpgradeResult();
	boolean success = true;

	public JtysbbdDataUpgradeServiceImpl() {
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// An exception from doUpgrade propagates out of this method, and no result is returned.
		result.setLog(doUpgrade());
		result.setSuccess(success);
		return result;
	}


	/**
	 * 历史数据升级
	 */
	public String doUpgrade() {
		List<Object[]> params = new ArrayList<>(64);
		String selectDisSql = "select fid from t_tpo_declare_main_tsd where ftemplateid in (1560025098721903616,1560023403006739456)";
		String insertSql = " insert into t_itp_accrualdec_than_rta (fid,fentryid,fseq,fisadjuest,fdraftid) values (?,?,?,?,?)";
		try {
			List<Object> draftEntitylist = new ArrayList<>();
			try(DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), selectDisSql);){
				for (Row row : queryDataSet) {
					draftEntitylist.add(row.get("fid"));
				}
			}

			//剔除已有比对记录的数据
			if(ObjectUtils.isNotEmpty(draftEntitylist)){
				// The subquery repeats the same template filter, so only fids from the candidate
				// set are read back.
				String selectSql = "select fid from t_itp_accrualdec_than_rta where fid in (select fid from t_tpo_declare_main_tsd where ftemplateid in (1560025098721903616,1560023403006739456))";
				try(DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), selectSql);){
					for (Row row : queryDataSet) {
						// remove(Object) drops the first equal element, which makes existing fids
						// skipped and the rerun idempotent.
						if(draftEntitylist.contains(row.get("fid"))){
							draftEntitylist.remove(row.get("fid"));
						}
					}
				}
			}

			logger.info("升级计提与申报比对 开始执行");
			long start = System.currentTimeMillis();

			if (ObjectUtils.isNotEmpty(draftEntitylist)) {
				Date date = new Date();
				// Ids are allocated in one call, one per remaining fid, and ids[i] pairs with list
				// index i.
				long[] ids = DB.genLongIds("t_itp_accrualdec_than_rta", draftEntitylist.size());

				for (int i = 0; i < draftEntitylist.size(); i++) {
					Object fid = draftEntitylist.get(i);
					long id = ids[i];
					// Each row stores the declaration fid as both fid and fdraftid, with fentryid
					// from the generated id, fseq 0 and fisadjuest "no".
					params.add(new Object[] { fid,
											  id,
											  0,
											 "no",
											  fid
					});
				}
			}
			if(ObjectUtils.isNotEmpty(params)){
				DB.executeBatch(DBRoute.of("taxc"), insertSql, params);
			}

			logger.info("升级计提与申报比对 总体耗时："+(System.currentTimeMillis()-start));

			// The size counts only the fids left after removal, which equals the number of rows
			// inserted.
			return "success size :"+draftEntitylist.size();
		} catch (Throwable t) {
			// The message is logged, and the error is rethrown so the caller sees the failure.
			logger.info("升级计提与申报比对 异常报错" + t.getMessage());
			throw t;
		}
	}

}
