// Stand-in for the Cosmic platform's grid cell style (kd.bos.entity.report.CellStyle).
package kd.bos.entity.report;

public class CellStyle {
}
