/*
 * Data shape for the app config JSON, filled by Gson from matching field names; the toString
 * methods print the whole tree for logging.
 */
package co.evrato.mercury.config;

import java.util.List;

/**
 * The app config: the LViS projects the app can show.
 */
public class Config {

    public LViS lvis;

    public static class LViS {
        /**
         * ConfigLoader reports a failure when this list or lvis is missing, so every config passed
         * to onConfigLoaded has it.
         */
        public List<Project> projects;

        public static class Project {
            public String name;
            public String uuid;
            public String host;

            @Override
            public String toString() {
                return "Project{name=" + name + ", uuid=" + uuid + ", host=" + host + "}";
            }
        }

        @Override
        public String toString() {
            return "LViS{projects=" + projects + "}";
        }
    }

    @Override
    public String toString() {
        return "Config{lvis=" + lvis + "}";
    }
}
