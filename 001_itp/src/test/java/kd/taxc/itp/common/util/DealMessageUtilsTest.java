/*
 * Checks how DealMessageUtils.dealMessage shows text on a form view. Blank text shows nothing, and
 * one line becomes an error notification. Several lines joined by the system line separator become
 * a failed operation result opened modally. One view is reused throughout, so later counts include
 * the earlier steps.
 */
package kd.taxc.itp.common.util;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.metadata.DataStore;

class DealMessageUtilsTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void oneLineIsAnErrorNotificationSeveralAModalFailedResultBlankNothing() {
        FormView v = FormHost.openForm("itp_gaap_difference", null);
        // A single space counts as blank: it produces neither a notification nor a result.
        DealMessageUtils.dealMessage(v, new StringBuilder(" "));
        assertTrue(v.getErrorNotifications().isEmpty() && v.getOperationResults().isEmpty());

        DealMessageUtils.dealMessage(v, new StringBuilder("组织A不可用。"));
        assertEquals(singletonList("组织A不可用。"), v.getErrorNotifications());
        // A single line opens nothing modal, so the show type stays null.
        assertNull(v.getFormShowParameter().getOpenStyle().getShowType());

        String lines = "组织A不可用。" + System.lineSeparator() + "组织B不可用。";
        DealMessageUtils.dealMessage(v, new StringBuilder(lines));
        // The count stays at one, the notification from the single-line step, because multi-line
        // text adds none.
        assertEquals(1, v.getErrorNotifications().size());
        assertEquals(ShowType.Modal, v.getFormShowParameter().getOpenStyle().getShowType());
        OperationResult shown = v.getOperationResults().get(0);
        assertFalse(shown.isSuccess());
        // The result carries the whole text, separators included.
        assertEquals(lines, shown.getMessage());
    }
}
