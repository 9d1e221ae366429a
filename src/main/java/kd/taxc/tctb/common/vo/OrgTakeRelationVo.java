/*
 * Holds one tax-org to accounting-org relation.
 * TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrgBatch reads taxOrgId, startDate and
 * endDate from each input instance as a query. In its results all four fields are filled, and
 * startDate and endDate are the relation's own effective and invalid dates.
 */
package kd.taxc.tctb.common.vo;

import java.util.Date;

/**
 * 税务组织与核算组织对应关系：查询时给出税务组织与期间，结果给出核算组织与关系的生效、失效日期。
 */
public class OrgTakeRelationVo {

    private Long taxOrgId;

    /**
     * Not read when an instance is used as a batch query.
     */
    private Long accountingOrgId;

    private Date startDate;

    private Date endDate;

    public OrgTakeRelationVo() {
    }

    public OrgTakeRelationVo(Long taxOrgId, Long accountingOrgId, Date startDate, Date endDate) {
        this.taxOrgId = taxOrgId;
        this.accountingOrgId = accountingOrgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public Long getAccountingOrgId() {
        return accountingOrgId;
    }

    public void setAccountingOrgId(Long accountingOrgId) {
        this.accountingOrgId = accountingOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
