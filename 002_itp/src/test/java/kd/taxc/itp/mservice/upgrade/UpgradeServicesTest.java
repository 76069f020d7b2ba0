/*
 * Creates tables with raw JDBC on named H2 in-memory databases ("sys.meta", "taxc"), then runs two
 * upgrade services' beforeExecuteSqlWithResult as the upgrade runner would. Afterwards it reads
 * the rows back as ':'-joined strings. One service fills empty source draft types of provision
 * bills from localized entity names. The other seeds a first entry row for comparison drafts that
 * lack one.
 */
package kd.taxc.itp.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

/** The upgrade services as the platform's upgrade runner calls them, on the H2 databases behind kd.bos.db.DB. */
class UpgradeServicesTest {

    @Test
    void provisionUpgradeFillsSourceDraftTypeFromEntityNames() throws SQLException {
        // itp_draft has both a zh_CN and an en_US name, so the expected '所得税计提底稿' shows that the
        // zh_CN name is the one taken.
        sql("sys.meta", "drop table if exists t_meta_mainentityinfo_L",
                "create table t_meta_mainentityinfo_L (fid varchar(36), flocaleid varchar(10), fname varchar(80))",
                "insert into t_meta_mainentityinfo_L values ('itp_draft','zh_CN','所得税计提底稿'),('itp_draft','en_US','Draft'),"
                        + "('tccit_draft','zh_CN','企业所得税底稿')");
        // Rows 1, 2 and 5 are blank, null or empty for named entities; row 3 already has a value;
        // row 4's entity has no name row.
        sql("taxc", "drop table if exists t_itp_proviston_taxes",
                "create table t_itp_proviston_taxes (fid bigint, fentitytype varchar(36), fsourcedrafttype varchar(80))",
                "insert into t_itp_proviston_taxes values (1,'itp_draft',' '),(2,'tccit_draft',null),(3,'itp_draft','手工'),"
                        + "(4,'other_entity',''),(5,'itp_draft','')");

        UpgradeResult result = new TaxProvisionUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals("升级成功：3", result.getLog());
        // Three rows are filled (1, 2, 5, so the log reads 3): the blank ' ' counts as empty, row
        // 3 keeps '手工', and row 4 stays empty for lack of a name.
        assertEquals("[1:所得税计提底稿, 2:企业所得税底稿, 3:手工, 4:, 5:所得税计提底稿]",
                rows("taxc", "select fid, fsourcedrafttype from t_itp_proviston_taxes order by fid").toString());
    }

    @Test
    void comparisonUpgradeSeedsEntryRowsOfOldComparisonDrafts() throws SQLException {
        // Drafts 11, 12 and 14 use templates that get a row, and 13 uses one that does not; draft
        // 14 already has an entry row (id 900).
        sql("taxc", "drop table if exists t_tpo_declare_main_tsd", "drop table if exists t_itp_accrualdec_than_rta",
                "create table t_tpo_declare_main_tsd (fid bigint, ftemplateid bigint)",
                "create table t_itp_accrualdec_than_rta (fid bigint, fentryid bigint, fseq int, fisadjuest varchar(10), fdraftid bigint)",
                "insert into t_tpo_declare_main_tsd values (11,1560025098721903616),(12,1560023403006739456),"
                        + "(13,1535360343574841344),(14,1560023403006739456)",
                "insert into t_itp_accrualdec_than_rta values (14,900,0,'yes',14)");

        UpgradeResult result = new JtysbbdDataUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");

        assertTrue(result.isSuccess());
        // Two rows are seeded, for drafts 11 and 12: draft 13 is skipped for its template and
        // draft 14 because it already has a row.
        assertEquals("success size :2", result.getLog());
        // Seeded rows get sequence 0, 'no' and their own id as draft id, while row 14 keeps 'yes'.
        assertEquals("[11:0:no:11, 12:0:no:12, 14:0:yes:14]",
                rows("taxc", "select fid, fseq, fisadjuest, fdraftid from t_itp_accrualdec_than_rta order by fid").toString());
        // The new entry ids must be distinct, set and not a reuse of 900; a null shows as "null"
        // because rows() prints the first column with String.valueOf.
        List<String> entryIds = rows("taxc", "select fentryid from t_itp_accrualdec_than_rta where fid in (11,12)");
        assertNotEquals(entryIds.get(0), entryIds.get(1));
        assertTrue(!entryIds.contains("null") && !entryIds.contains("900"));
    }

    /**
     * Runs the statements in order on one connection, so a drop comes before the create that
     * replaces it.
     */
    private static void sql(String route, String... statements) throws SQLException {
        try (Connection c = connect(route); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** Each row as its columns joined by ':' (null as "", except a null first column). */
    private static List<String> rows(String route, String query) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = connect(route); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(':').append(rs.getObject(i) == null ? "" : rs.getObject(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    private static Connection connect(String route) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes,
        // so tables made by sql() are still there when the service and rows() connect later.
        return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
    }
}
