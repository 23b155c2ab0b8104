/*
 * Holds a widget entry with a code, an order and a label, none of which change after construction;
 * equality compares the code alone.
 */
package bratelor.model;

public class AppWidget {
    private int code,order;
    private String label;
    public AppWidget(int code, int order,String label) {
        this.code=code;
        this.order=order;
        this.label=label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object obj) {
        // Two widgets with the same code but a different order or label compare equal.
        return obj instanceof AppWidget&&code==((AppWidget) obj).code;
    }
}
