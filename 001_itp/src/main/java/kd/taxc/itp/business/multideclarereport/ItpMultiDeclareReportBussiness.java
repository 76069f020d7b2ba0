/*
 * Pushes changed report cells from a parent form into the declare plugin of a child view, where it
 * refreshes the data and then the remarks. The child view is found through a page id in the
 * parent's page cache. The plugin's changeDataBusiness and changeRemark are called by reflection.
 * Any failure becomes a KDBizException.
 */
package kd.taxc.itp.business.multideclarereport;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * @description:多维申报业务函数
 */
public class ItpMultiDeclareReportBussiness {

     /**
     * 核定改变表格刷新备注的数据
     * @param formView
     * @param changeCellMap
     */
    public static void changeDataBusiness(IFormView formView,Map<String, String> changeCellMap,String type){
        // A null or empty map returns before any view lookup or reflection.
        if (ObjectUtils.isEmpty(changeCellMap)) {
            return;
        }
        String pageid = formView.getPageCache().get("declarepageid");
        IFormView childView = formView.getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // Only the first plugin whose name ends with "DeclarePlugin" is used; if none matches,
        // nothing is refreshed and no error is raised.
        for (IFormPlugin plugin :
                pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                // getDeclaredMethod looks only at the plugin's own class, and setAccessible lets
                // private methods be invoked.
                Method changeDataBusiness = pluginClass.getDeclaredMethod("changeDataBusiness", Map.class);
                AccessibleObject.setAccessible(new AccessibleObject[]{changeDataBusiness}, true);
                changeDataBusiness.invoke(taxDeclarePlugin, changeCellMap);

                // Every changed cell key gets the same type value, so changeRemark sees exactly
                // the keys just refreshed.
                Set<String> cellkeys = changeCellMap.keySet();
                Map<String,String> map = new HashMap<>(2);
                cellkeys.stream().forEach(cellkey -> {
                    map.put(cellkey,type);
                });
                Method changeRemark = pluginClass.getDeclaredMethod("changeRemark", Map.class);
                AccessibleObject.setAccessible(new AccessibleObject[]{changeRemark}, true);
                changeRemark.invoke(taxDeclarePlugin, map);
            } catch (Exception e) {
                // Exceptions thrown inside the invoked method arrive wrapped in
                // InvocationTargetException, so the cause is unwrapped to put the real message
                // into the error text.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                throw new KDBizException(ResManager.loadKDString("申报表数据刷新失败：", "ItpMultiDeclareReportBussiness_0", "taxc-itp", new Object[0]) + cause.getMessage());
            }

        }
    }
}
