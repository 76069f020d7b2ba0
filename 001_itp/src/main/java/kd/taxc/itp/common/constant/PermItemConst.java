package kd.taxc.itp.common.constant;

/**
 *
 * @ClassName: PermItemConst
 * @Description: 权限项
 *
 */
public interface PermItemConst {
	/**
	 * 查看
	 */
	String VIEW = "47150e89000000ac";
	/**
	 * 新增
	 */
	String ADDNEW = "47156aff000000ac";
	/**
	 * 编辑
	 */
	String EDIT = "4715a0df000000ac";
	/**
	 * 删除
	 */
	String DELETE = "4715e1f1000000ac";

	// 查看草稿凭证
	String ITP_PREVIEW_PZ = "2LZ9GWKAIUXE";

	// 跳转底稿
	String SEE_PAPERS = "2KBDG21ABT42";


}
