// Stand-in for the Kingdee Cosmic platform (kd.bos): an app's data-upgrade service, run by the upgrade runner.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
