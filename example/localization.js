Highcharts.setOptions({
  lang: { decimalPoint: ',', thousandsSep: ' ' },
  credits: { text: 'Exported by DrataLor', href: '' }
});
