/*
 * Keeps one stylesheet as a string constant. The constant is a complete style element with its
 * rules separated by newlines, ready to be concatenated into generated HTML. It styles a hidden
 * modal dialog with a close button, a back-to-top link, a search button, two link classes and
 * three text line levels. The search button and the back-to-top link share the blue #409eff and
 * lighten to #66b1ff on hover. The two link classes differ only after a visit: review turns purple
 * while review1 stays blue. The line classes step down from 15px bold black, to 14px bold blue, to
 * 14px weight-350 black with a 23px line height.
 */
package kd.bos.eye.api.thread.entity;

/**
 * Holds no state and no methods; callers read the static constant directly.
 */
public class ConstantsToCSS {
    /**
     * The .modal overlay starts with display none, so it stays hidden until something changes its
     * display. When shown, it is fixed over the whole viewport with a 100px top gap. The second
     * background-color overrides the plain black one wherever rgba is supported, giving a 40%
     * black veil. .modal-content is centred by auto margins at 60% width. .close floats right and
     * turns black with a pointer cursor on hover or focus. .go-top stays pinned 20px from the
     * bottom-right corner while the page scrolls.
     */
    public static final String CSS = "<style>\n" +
            "    .modal {\n" +
            "        display: none;\n" +
            "        position: fixed;\n" +
            "        z-index: 1;\n" +
            "        padding-top: 100px;\n" +
            "        left: 0;\n" +
            "        top: 0;\n" +
            "        width: 100%;\n" +
            "        height: 100%;\n" +
            "        overflow: auto;\n" +
            "        background-color: rgb(0,0,0);\n" +
            "        background-color: rgba(0,0,0,0.4);\n" +
            "    }\n" +
            "    .modal-content {\n" +
            "        background-color: #fefefe;\n" +
            "        margin: auto;\n" +
            "        padding: 20px;\n" +
            "        border: 1px solid #888;\n" +
            "        width: 60%;\n" +
            "    }\n" +
            "    .close {\n" +
            "        color: #aaaaaa;\n" +
            "        float: right;\n" +
            "        font-size: 28px;\n" +
            "        font-weight: bold;\n" +
            "    }\n" +
            "    .close:hover,\n" +
            "    .close:focus {\n" +
            "        color: #000;\n" +
            "        text-decoration: none;\n" +
            "        cursor: pointer;\n" +
            "    }\n" +
            "    .go-top {\n" +
            "        position: fixed;\n" +
            "        bottom: 20px;\n" +
            "        right: 20px;\n" +
            "    }  \n" +
            "    .go-top a {\n" +
            "        display: block;\n" +
            "        text-decoration: none;\n" +
            "        color: white;\n" +
            "        background-color: #409eff;\n" +
            "        border: 1px solid #ccc;\n" +
            "        padding: 5px 5px;\n" +
            "        border-radius: 5px;\n" +
            "        letter-spacing: 2px;\n" +
            "    }    .go-top a:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n" +
            "    }  \n" +
            "    .search {\n" +
            "        color: white;\n" +
            "        background-color:#409eff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #409eff;\n" +
            "    }  \n" +
            "    .search:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #66b1ff;\n" +
            "    }  \n" +
            "    .review:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review:visited {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .review1:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:visited {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review1:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .line1 {\n" +
            "        color: black;\n" +
            "        font-weight:bold;\n" +
            "        font-size:15px;\n" +
            "    }  \n" +
            "    .line2 {\n" +
            "        color: #409eff;\n" +
            "        font-weight:bold;\n" +
            "        font-size:14px;\n" +
            "    }  \n" +
            "    .line3 {\n" +
            "        color: black;\n" +
            "        font-weight:350;\n" +
            "        font-size:14px;\n" +
            "        line-height: 23px;\n" +
            "    }  \n" +
            "</style>";
}
