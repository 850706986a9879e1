/*
 * Builds a Markdown document that describes the actions of one update descriptor. export loads
 * /updates/<version dir>/<version>.xml from the classpath and parses it with ActionUtils. It then
 * writes a title, a PRE section and a POST section; each section lists that stage's actions in
 * descriptor order, or a "No actions found." line if there are none. Each action becomes a
 * level-three heading from its comment, a type line, and a code block chosen by its concrete
 * class. The dialect argument is stored in the static Config.HIBERNATE_DIALECT, so every reader of
 * that field sees it afterwards.
 */
package com.ixravan.updater.util;

import com.ixravan.updater.Config;
import com.ixravan.updater.bean.AppVersion;
import com.ixravan.updater.bean.action.Action;
import com.ixravan.updater.bean.action.BshAction;
import com.ixravan.updater.bean.action.FileAction;
import com.ixravan.updater.bean.action.HqlAction;
import com.ixravan.updater.bean.action.InfoAction;
import com.ixravan.updater.bean.action.SqlAction;
import com.ixravan.updater.bean.action.WarnAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export actions in markdown format
 */
public class MarkdownExporter {
    private static final Logger log = LoggerFactory.getLogger(MarkdownExporter.class);

    public void export(String dialect, String newVersion, File out) throws Exception {
        log.debug("export({}, {}, {})", dialect, newVersion, out);

        // The dialect is set before parsing and formatting, so everything this export runs
        // afterwards sees the requested dialect.
        Config.HIBERNATE_DIALECT = dialect;
        AppVersion appVersion = AppVersion.parse(newVersion);
        String newVersionDir = appVersion.getVersionDir();
        // For newVersion "2.0.1" the resource is /updates/<result of getVersionDir>/2.0.1.xml. A
        // null stream means the descriptor is missing and leads to the IOException below.
        InputStream is = getClass().getResourceAsStream("/updates/" + newVersionDir + "/" + newVersion + ".xml");

        if (is != null) {
            ActionUtils actUtils = ActionUtils.getInstance();
            List<Action> actions = actUtils.parseActions(is);
            // FileOutputStream creates the output file, or truncates it if it already exists.
            FileOutputStream fos = new FileOutputStream(out);

            IOUtils.write("# Upgrade to " + newVersion + System.lineSeparator(), fos, StandardCharsets.UTF_8);
            boolean hasPre = false;

            // The stage match is exact and case-sensitive, so an action whose stage is neither
            // "pre" nor "post" appears in neither section.
            IOUtils.write("## PRE actions" + System.lineSeparator(), fos, StandardCharsets.UTF_8);
            for (Action act : actions) {
                if ("pre".equals(act.getStage())) {
                    String code = export(act);
                    IOUtils.write(code, fos, StandardCharsets.UTF_8);
                    hasPre = true;
                }
            }
            if (!hasPre) {
                IOUtils.write("No actions found." + System.lineSeparator(), fos, StandardCharsets.UTF_8);
            }

            boolean hasPost = false;
            IOUtils.write("## POST actions" + System.lineSeparator(), fos, StandardCharsets.UTF_8);
            for (Action act : actions) {
                if ("post".equals(act.getStage())) {
                    String code = export(act);
                    IOUtils.write(code, fos, StandardCharsets.UTF_8);
                    hasPost = true;
                }
            }
            if (!hasPost) {
                IOUtils.write("No actions found." + System.lineSeparator(), fos, StandardCharsets.UTF_8);
            }

            IOUtils.closeQuietly(fos);
        } else {
            throw new IOException("Missing update descriptor: " + newVersion);
        }
    }

    private String export(Action act) {
        log.debug("export({})", act);
        StringBuilder sb = new StringBuilder();
        // The comment is used as the heading exactly as it is; a null comment is appended as the
        // text "null".
        sb.append("### ").append(act.getComment()).append(System.lineSeparator());
        sb.append("**Type:** ").append(act.getClass().getSimpleName()).append(System.lineSeparator());

        // The classes are tested in this order, and instanceof also matches subclasses, so a
        // subclass takes the first branch that fits. An action matching none of these classes gets
        // only the heading and the type line.
        if (act instanceof BshAction) {
            sb.append(formatBsh((BshAction) act));
        } else if (act instanceof SqlAction) {
            sb.append(formatSql((SqlAction) act));
        } else if (act instanceof HqlAction) {
            sb.append(formatHql((HqlAction) act));
        } else if (act instanceof FileAction) {
            sb.append(formatFile((FileAction) act));
        } else if (act instanceof InfoAction) {
            sb.append(formatInfo((InfoAction) act));
        } else if (act instanceof WarnAction) {
            sb.append(formatWarn((WarnAction) act));
        }

        return sb.toString();
    }

    /**
     * The script is fenced as java so that Markdown renderers highlight it.
     */
    private String formatBsh(BshAction act) {
        StringBuilder sb = new StringBuilder();
        sb.append("```java").append(System.lineSeparator());
        sb.append(act.getContent()).append(System.lineSeparator());
        sb.append("```").append(System.lineSeparator());
        return sb.toString();
    }

    private String formatSql(SqlAction act) {
        StringBuilder sb = new StringBuilder();
        String content = act.getContent();
        String actDialect = act.getDialect();

        // When the dialect check fails, the action still has its heading and type line but no code
        // block. The content is written as translated for the configured dialect, as it runs.
        if (ActionUtils.evalDialect(actDialect)) {
            content = ActionUtils.translateQuery(content, actDialect);
            sb.append("```sql").append(System.lineSeparator());
            sb.append(formatDb(content));
            sb.append("```").append(System.lineSeparator());
        }

        return sb.toString();
    }

    /**
     * HQL is fenced as sql and, unlike formatSql, gets no dialect check or translation.
     */
    private String formatHql(HqlAction act) {
        StringBuilder sb = new StringBuilder();
        sb.append("```sql").append(System.lineSeparator());
        sb.append(formatDb(act.getContent()));
        sb.append("```").append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * Splits the text on CR and LF and trims each line. StringTokenizer never returns empty
     * tokens, so blank lines disappear: "a;\r\n\r\n  b;" yields the two lines "a;" and "b;".
     */
    private String formatDb(String content) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(content, "\n\r");
        while (st.hasMoreTokens()) {
            String sql = st.nextToken().trim();
            sb.append(sql).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * The name line comes first, then the file content in an unlabelled fence.
     */
    private String formatFile(FileAction act) {
        StringBuilder sb = new StringBuilder();
        String name = act.getName();

        sb.append("File name: ").append(name).append(System.lineSeparator());
        sb.append("```").append(System.lineSeparator());
        sb.append(act.getContent()).append(System.lineSeparator());
        sb.append("```").append(System.lineSeparator());

        return sb.toString();
    }

    /**
     * This produces the same output as formatWarn; only the type line written by export tells the
     * two apart.
     */
    private String formatInfo(InfoAction act) {
        StringBuilder sb = new StringBuilder();
        sb.append("```").append(System.lineSeparator());
        sb.append(act.getContent()).append(System.lineSeparator());
        sb.append("```").append(System.lineSeparator());
        return sb.toString();
    }

    private String formatWarn(WarnAction act) {
        StringBuilder sb = new StringBuilder();
        sb.append("```").append(System.lineSeparator());
        sb.append(act.getContent()).append(System.lineSeparator());
        sb.append("```").append(System.lineSeparator());
        return sb.toString();
    }
}
