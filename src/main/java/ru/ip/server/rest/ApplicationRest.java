/*
 * Registers the JAX-RS application under "/json" and hands the runtime a fixed set of classes to
 * load: REST resources plus classes such as JacksonConfigurator and SecurityCheckInterceptor.
 * JAX-RS handles each class according to its own annotations. getClasses builds a new set and
 * writes a log line on every call. A controller that is not in the returned set is not served
 * through this application.
 */
package ru.ip.server.rest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import ru.ip.server.database.sql.SqlRestController;
import ru.ip.server.external.ModelRestController;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.cluster.ClusterLocalRestService;
import ru.ip.server.rest.cluster.ClusterRestService;
import ru.ip.server.rest.config.JacksonConfigurator;
import ru.ip.server.rest.custom.SlantingGraphRestService;
import ru.ip.server.rest.custom.SlantingGraphRestServiceV2;
import ru.ip.server.rest.devtools.SQLExecRestController;
import ru.ip.server.rest.m.v1.MobileAuthRestController;
import ru.ip.server.rest.m.v1.MobileEntityRestController;
import ru.ip.server.rest.rsm.RSMRestController;
import ru.ip.server.rest.v2.AccountRestController;
import ru.ip.server.rest.v2.AttachmentController;
import ru.ip.server.rest.v2.ButtonRestController;
import ru.ip.server.rest.v2.ClientUtilsRestController;
import ru.ip.server.rest.v2.CommentRestController;
import ru.ip.server.rest.v2.DashboardRestController;
import ru.ip.server.rest.v2.DataModelSchemaRestController;
import ru.ip.server.rest.v2.ExportRestController;
import ru.ip.server.rest.v2.FieldFormatRestController;
import ru.ip.server.rest.v2.FormDesignerRestController;
import ru.ip.server.rest.v2.GlobalSearchRestController;
import ru.ip.server.rest.v2.LocalizationRestController;
import ru.ip.server.rest.v2.MetadataRestController;
import ru.ip.server.rest.v2.NotificationsRestController;
import ru.ip.server.rest.v2.ProgressBarRestController;
import ru.ip.server.rest.v2.QueryModelRestController;
import ru.ip.server.rest.v2.UserSettingsRestController;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.WizardRestController;
import ru.ip.server.rest.v2.WorkflowRestController;
import ru.ip.server.rest.v2.ml.MLEntityRestController;
import ru.ip.server.rest.v2.ml.MLSearchRestController;
import ru.ip.server.rest.v2.xapi.XAPIBatchRestController;
import ru.ip.server.security.SecurityCheckInterceptor;
import ru.ip.server.support.javaexec.JavaExecRestController;

/**
 * The "/json" prefix comes before every resource path in the set, so CaseExchangeRestService's
 * "/xapi" is reached as /json/xapi under the web context.
 */
@ApplicationPath("/json")
public class ApplicationRest extends Application {

    /**
     * The JAX-RS runtime calls this to find classes. Under default JAX-RS rules, resource classes
     * returned here get a new instance for each request, so their instance fields do not carry
     * over between calls.
     */
    @Override
    public Set<Class<?>> getClasses() {
        // The logger is fetched inside the method rather than kept in a static field, so each call
        // looks it up again before logging the start.
        Log log = Log.getLogger(ApplicationRest.class.getName());
        log.info("ApplicationRest start");
        // A HashSet drops duplicate entries, so listing a class twice registers it once. Order in
        // the list has no effect, because the set keeps none.
        return new HashSet<Class<?>>(Arrays.asList(
                JacksonConfigurator.class,
                MenuRestService.class,
                SecurityCheckInterceptor.class,
                UserRestService.class,
                ClusterLocalRestService.class,
                ClusterRestService.class,
                ProgressBarRestController.class,
                SlantingGraphRestService.class,
                SlantingGraphRestServiceV2.class,
                AttachmentController.class,
                RSMRestController.class,
                ViewRestController.class,
                MetadataRestController.class,
                FieldFormatRestController.class,
                CommentRestController.class,
                DashboardRestController.class,
                ClientUtilsRestController.class,
                UserSettingsRestController.class,
                NotificationsRestController.class,
                AccountRestController.class,
                ExportRestController.class,
                WorkflowRestController.class,
                WizardRestController.class,
                FormDesignerRestController.class,
                ClassLibraryRestController.class,
                QueryModelRestController.class,
                ButtonRestController.class,
                LocalizationRestController.class,
                ModelRestController.class,
                DataModelSchemaRestController.class,
                GlobalSearchRestController.class,
                SqlRestController.class,
                MLEntityRestController.class,
                MLSearchRestController.class,
                CaseExchangeRestService.class,
                XAPIBatchRestController.class,
                MobileAuthRestController.class,
                MobileEntityRestController.class,
                JavaExecRestController.class,
                SQLExecRestController.class
        ));
    }

}
