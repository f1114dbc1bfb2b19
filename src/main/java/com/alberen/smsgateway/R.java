package com.alberen.smsgateway;

/**
 * R class - 资源 ID 定义
 */
public final class R {

    private R() {}  // 私有构造函数，防止实例化

    public static final class id {
        private id() {}
        
        // UI 组件 ID
        public static int titleText = 2131230897;
        public static int defaultSmsStatus = 2131230798;
        public static int defaultSmsBtn = 2131230797;
        public static int settingsBtn = 2131230862;
        public static int historyBtn = 2131230811;
        public static int resultText = 2131230843;
        public static int statusText = 2131230873;
        public static int phoneNumText = 2131230837;
        public static int pollText = 2131230838;
        
        public static int baseUrlInput = 2131230782;
        public static int phoneIdInput = 2131230836;
        public static int tokenInput = 2131230899;
        public static int saveBtn = 2131230846;
    }

    public static final class layout {
        private layout() {}
        
        // Activity 布局 ID
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
    }

    public static final class xml {
        private xml() {}
        
        // XML 资源 ID
        public static int mms_paths = 2131689472;
    }
}
